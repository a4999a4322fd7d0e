/*
 * Creates the component's Retrofit from two providers. get asks the client provider first, then
 * the preferences provider, and passes both values to NetworkModule.provideRetrofit. The static
 * helper rejects a null result.
 */
package com.dratalor.kyc.di;

import com.dratalor.kyc.data.local.PreferencesManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

public final class NetworkModule_ProvideRetrofitFactory implements Factory<Retrofit> {
  private final Provider<OkHttpClient> okHttpClientProvider;

  private final Provider<PreferencesManager> preferencesManagerProvider;

  /**
   * Only stores the providers. Nothing is resolved until get, so building this factory neither
   * creates a client nor reads preferences.
   */
  public NetworkModule_ProvideRetrofitFactory(Provider<OkHttpClient> okHttpClientProvider,
      Provider<PreferencesManager> preferencesManagerProvider) {
    this.okHttpClientProvider = okHttpClientProvider;
    this.preferencesManagerProvider = preferencesManagerProvider;
  }

  @Override
  public Retrofit get() {
    return provideRetrofit(okHttpClientProvider.get(), preferencesManagerProvider.get());
  }

  public static NetworkModule_ProvideRetrofitFactory create(
      Provider<OkHttpClient> okHttpClientProvider,
      Provider<PreferencesManager> preferencesManagerProvider) {
    return new NetworkModule_ProvideRetrofitFactory(okHttpClientProvider, preferencesManagerProvider);
  }

  public static Retrofit provideRetrofit(OkHttpClient okHttpClient,
      PreferencesManager preferencesManager) {
    return Preconditions.checkNotNullFromProvides(
        NetworkModule.INSTANCE.provideRetrofit(okHttpClient, preferencesManager));
  }
}
