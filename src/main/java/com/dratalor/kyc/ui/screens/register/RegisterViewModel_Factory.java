/*
 * Assembles RegisterViewModel from a KycRepository and a PreferencesManager, keeping both as
 * providers until get is called. The static create turns two providers into a factory, and the
 * static newInstance takes dependencies already in hand; get resolves the providers and forwards
 * to newInstance, so construction lives in one place.
 */
package com.dratalor.kyc.ui.screens.register;

import com.dratalor.kyc.data.local.PreferencesManager;
import com.dratalor.kyc.data.repository.KycRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RegisterViewModel_Factory implements Factory<RegisterViewModel> {
  private final Provider<KycRepository> repositoryProvider;

  private final Provider<PreferencesManager> preferencesManagerProvider;

  public RegisterViewModel_Factory(Provider<KycRepository> repositoryProvider,
      Provider<PreferencesManager> preferencesManagerProvider) {
    this.repositoryProvider = repositoryProvider;
    this.preferencesManagerProvider = preferencesManagerProvider;
  }

  @Override
  public RegisterViewModel get() {
    // Providers are resolved on every call, so each get yields a new RegisterViewModel.
    return newInstance(repositoryProvider.get(), preferencesManagerProvider.get());
  }

  public static RegisterViewModel_Factory create(Provider<KycRepository> repositoryProvider,
      Provider<PreferencesManager> preferencesManagerProvider) {
    return new RegisterViewModel_Factory(repositoryProvider, preferencesManagerProvider);
  }

  public static RegisterViewModel newInstance(KycRepository repository,
      PreferencesManager preferencesManager) {
    return new RegisterViewModel(repository, preferencesManager);
  }
}
