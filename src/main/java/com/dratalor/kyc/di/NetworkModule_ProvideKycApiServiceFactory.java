/*
 * Supplies the KycApiService binding: get pulls a Retrofit from the stored provider and passes it
 * to provideKycApiService, which delegates to the NetworkModule singleton instance.
 */
package com.dratalor.kyc.di;

import com.dratalor.kyc.data.api.KycApiService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class NetworkModule_ProvideKycApiServiceFactory implements Factory<KycApiService> {
  private final Provider<Retrofit> retrofitProvider;

  public NetworkModule_ProvideKycApiServiceFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public KycApiService get() {
    return provideKycApiService(retrofitProvider.get());
  }

  public static NetworkModule_ProvideKycApiServiceFactory create(
      Provider<Retrofit> retrofitProvider) {
    return new NetworkModule_ProvideKycApiServiceFactory(retrofitProvider);
  }

  public static KycApiService provideKycApiService(Retrofit retrofit) {
    // checkNotNullFromProvides throws if the module returns null, so a missing service fails at
    // injection rather than at some later call.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideKycApiService(retrofit));
  }
}
