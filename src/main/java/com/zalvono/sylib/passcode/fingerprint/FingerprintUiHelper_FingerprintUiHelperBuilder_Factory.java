/*
 * Creates FingerprintUiHelper.FingerprintUiHelperBuilder objects, passing each one the
 * FingerprintManager from the given provider.
 */
package com.zalvono.sylib.passcode.fingerprint;

import android.hardware.fingerprint.FingerprintManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class FingerprintUiHelper_FingerprintUiHelperBuilder_Factory
    implements Factory<FingerprintUiHelper.FingerprintUiHelperBuilder> {
  private final Provider<FingerprintManager> fingerprintManagerProvider;

  public FingerprintUiHelper_FingerprintUiHelperBuilder_Factory(
      Provider<FingerprintManager> fingerprintManagerProvider) {
    assert fingerprintManagerProvider != null;
    this.fingerprintManagerProvider = fingerprintManagerProvider;
  }

  /**
   * There is no null check here, unlike the module factories, so the value the builder receives
   * depends entirely on the FingerprintManager provider. A new builder is made on every call.
   */
  @Override
  public FingerprintUiHelper.FingerprintUiHelperBuilder get() {
    return new FingerprintUiHelper.FingerprintUiHelperBuilder(fingerprintManagerProvider.get());
  }

  public static Factory<FingerprintUiHelper.FingerprintUiHelperBuilder> create(
      Provider<FingerprintManager> fingerprintManagerProvider) {
    return new FingerprintUiHelper_FingerprintUiHelperBuilder_Factory(fingerprintManagerProvider);
  }
}
