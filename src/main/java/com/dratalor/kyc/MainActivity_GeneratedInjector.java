/*
 * Members-injection contract for MainActivity, implemented by ActivityC, which fills each
 * activity's fields.
 */
package com.dratalor.kyc;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
