/*
 * Supplies FingerprintAuthenticationDialogFragment instances. Each one is built with its
 * no-argument constructor and then has its fields filled by the given members injector.
 */
package com.zalvono.sylib.passcode.fingerprint;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

public final class FingerprintAuthenticationDialogFragment_Factory
    implements Factory<FingerprintAuthenticationDialogFragment> {
  private final MembersInjector<FingerprintAuthenticationDialogFragment>
      fingerprintAuthenticationDialogFragmentMembersInjector;

  public FingerprintAuthenticationDialogFragment_Factory(
      MembersInjector<FingerprintAuthenticationDialogFragment>
          fingerprintAuthenticationDialogFragmentMembersInjector) {
    assert fingerprintAuthenticationDialogFragmentMembersInjector != null;
    this.fingerprintAuthenticationDialogFragmentMembersInjector =
        fingerprintAuthenticationDialogFragmentMembersInjector;
  }

  /**
   * Nothing is cached, so each call returns a separate fragment. Its builder field is set before
   * the fragment is returned.
   */
  @Override
  public FingerprintAuthenticationDialogFragment get() {
    return MembersInjectors.injectMembers(
        fingerprintAuthenticationDialogFragmentMembersInjector,
        new FingerprintAuthenticationDialogFragment());
  }

  public static Factory<FingerprintAuthenticationDialogFragment> create(
      MembersInjector<FingerprintAuthenticationDialogFragment>
          fingerprintAuthenticationDialogFragmentMembersInjector) {
    return new FingerprintAuthenticationDialogFragment_Factory(
        fingerprintAuthenticationDialogFragmentMembersInjector);
  }
}
