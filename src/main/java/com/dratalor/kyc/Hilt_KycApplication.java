/*
 * Gives the app a Dagger singleton component and injects the KycApplication subclass from it
 * before Application.onCreate runs. The component manager holds a supplier that wraps this
 * application in an ApplicationContextModule and builds the component. generatedComponent fetches
 * that component, and onCreate casts it to the injector.
 */
package com.dratalor.kyc;

import android.app.Application;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManagerHolder;

/**
 * What Hilt's Gradle plugin would generate for KycApplication: builds SingletonC and injects the
 * application in onCreate.
 */
public abstract class Hilt_KycApplication extends Application implements GeneratedComponentManagerHolder {
  private boolean injected = false;

  /**
   * The lambda is handed over as a supplier and is not called here, so the component is built when
   * the manager first needs it.
   */
  private final ApplicationComponentManager componentManager = new ApplicationComponentManager(
      () -> DaggerKycApplication_HiltComponents_SingletonC.builder()
          .applicationContextModule(new ApplicationContextModule(Hilt_KycApplication.this))
          .build());

  @Override
  public final ApplicationComponentManager componentManager() {
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return componentManager().generatedComponent();
  }

  @Override
  public void onCreate() {
    // The flag keeps a repeated onCreate from injecting twice. Injection comes before
    // super.onCreate, so injected fields are set before the base class runs.
    if (!injected) {
      injected = true;
      ((KycApplication_GeneratedInjector) generatedComponent()).injectKycApplication((KycApplication) this);
    }
    super.onCreate();
  }
}
