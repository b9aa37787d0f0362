/*
 * Produces a FingerprintHelper by calling its constructor with a Context and then running the
 * members injector on the new object. The Context therefore reaches the helper twice: once through
 * the constructor and once more when the injector assigns mContext.
 */
package com.zalvono.sylib.passcode.fingerprint;

import android.content.Context;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class FingerprintHelper_Factory implements Factory<FingerprintHelper> {
  private final MembersInjector<FingerprintHelper> fingerprintHelperMembersInjector;

  private final Provider<Context> contextProvider;

  public FingerprintHelper_Factory(
      MembersInjector<FingerprintHelper> fingerprintHelperMembersInjector,
      Provider<Context> contextProvider) {
    assert fingerprintHelperMembersInjector != null;
    this.fingerprintHelperMembersInjector = fingerprintHelperMembersInjector;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  /**
   * The constructor runs first, with a Context from contextProvider. Field injection runs after
   * it, so the constructor cannot yet rely on the injected managers or key objects.
   */
  @Override
  public FingerprintHelper get() {
    return MembersInjectors.injectMembers(
        fingerprintHelperMembersInjector, new FingerprintHelper(contextProvider.get()));
  }

  public static Factory<FingerprintHelper> create(
      MembersInjector<FingerprintHelper> fingerprintHelperMembersInjector,
      Provider<Context> contextProvider) {
    return new FingerprintHelper_Factory(fingerprintHelperMembersInjector, contextProvider);
  }
}
