/*
 * Members-injection contract for KycApplication; SingletonC implements it, so the root component
 * fills the application's fields.
 */
package com.dratalor.kyc;

public interface KycApplication_GeneratedInjector {
  void injectKycApplication(KycApplication kycApplication);
}
