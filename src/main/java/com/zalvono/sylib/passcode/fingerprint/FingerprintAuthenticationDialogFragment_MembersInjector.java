/*
 * Fills the single injected field of a FingerprintAuthenticationDialogFragment from a provider of
 * FingerprintUiHelperBuilder. The field is assigned directly, so it must be visible within this
 * package.
 */
package com.zalvono.sylib.passcode.fingerprint;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class FingerprintAuthenticationDialogFragment_MembersInjector
    implements MembersInjector<FingerprintAuthenticationDialogFragment> {
  private final Provider<FingerprintUiHelper.FingerprintUiHelperBuilder>
      mFingerprintUiHelperBuilderProvider;

  public FingerprintAuthenticationDialogFragment_MembersInjector(
      Provider<FingerprintUiHelper.FingerprintUiHelperBuilder> mFingerprintUiHelperBuilderProvider) {
    assert mFingerprintUiHelperBuilderProvider != null;
    this.mFingerprintUiHelperBuilderProvider = mFingerprintUiHelperBuilderProvider;
  }

  public static MembersInjector<FingerprintAuthenticationDialogFragment> create(
      Provider<FingerprintUiHelper.FingerprintUiHelperBuilder>
          mFingerprintUiHelperBuilderProvider) {
    return new FingerprintAuthenticationDialogFragment_MembersInjector(
        mFingerprintUiHelperBuilderProvider);
  }

  @Override
  public void injectMembers(FingerprintAuthenticationDialogFragment instance) {
    // A null fragment is rejected with an explicit message rather than failing at the field
    // assignment.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.mFingerprintUiHelperBuilder = mFingerprintUiHelperBuilderProvider.get();
  }

  /**
   * This static variant sets the field from any provider passed in and has no null check on the
   * instance, so a null instance fails with a plain NullPointerException.
   */
  public static void injectMFingerprintUiHelperBuilder(
      FingerprintAuthenticationDialogFragment instance,
      Provider<FingerprintUiHelper.FingerprintUiHelperBuilder>
          mFingerprintUiHelperBuilderProvider) {
    instance.mFingerprintUiHelperBuilder = mFingerprintUiHelperBuilderProvider.get();
  }
}
