/*
 * Constructs LoginViewModel from a KycRepository and a PreferencesManager, each held as a provider
 * and resolved only when get runs. create wraps the two providers into a factory, while
 * newInstance builds straight from ready dependencies; get routes through newInstance so both
 * paths construct the view model the same way.
 */
package com.dratalor.kyc.ui.screens.login;

import com.dratalor.kyc.data.local.PreferencesManager;
import com.dratalor.kyc.data.repository.KycRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LoginViewModel_Factory implements Factory<LoginViewModel> {
  private final Provider<KycRepository> repositoryProvider;

  private final Provider<PreferencesManager> preferencesManagerProvider;

  public LoginViewModel_Factory(Provider<KycRepository> repositoryProvider,
      Provider<PreferencesManager> preferencesManagerProvider) {
    this.repositoryProvider = repositoryProvider;
    this.preferencesManagerProvider = preferencesManagerProvider;
  }

  @Override
  public LoginViewModel get() {
    // Each get resolves both providers anew and returns a fresh view model.
    return newInstance(repositoryProvider.get(), preferencesManagerProvider.get());
  }

  public static LoginViewModel_Factory create(Provider<KycRepository> repositoryProvider,
      Provider<PreferencesManager> preferencesManagerProvider) {
    return new LoginViewModel_Factory(repositoryProvider, preferencesManagerProvider);
  }

  public static LoginViewModel newInstance(KycRepository repository,
      PreferencesManager preferencesManager) {
    return new LoginViewModel(repository, preferencesManager);
  }
}
