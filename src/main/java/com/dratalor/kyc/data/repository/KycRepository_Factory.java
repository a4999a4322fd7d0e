/*
 * Builds KycRepository objects for Dagger from a KycApiService provider. get resolves the provider
 * on each call and hands the result to newInstance, so every call constructs a separate
 * repository, while create wraps a provider into a factory.
 */
package com.dratalor.kyc.data.repository;

import com.dratalor.kyc.data.api.KycApiService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class KycRepository_Factory implements Factory<KycRepository> {
  private final Provider<KycApiService> apiProvider;

  public KycRepository_Factory(Provider<KycApiService> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public KycRepository get() {
    return newInstance(apiProvider.get());
  }

  public static KycRepository_Factory create(Provider<KycApiService> apiProvider) {
    return new KycRepository_Factory(apiProvider);
  }

  public static KycRepository newInstance(KycApiService api) {
    return new KycRepository(api);
  }
}
