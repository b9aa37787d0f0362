/*
 * Supplies a FingerprintManager by passing a Context from contextProvider to the module's
 * providesFingerprintManager and refusing a null result.
 */
package com.zalvono.sylib.passcode.fingerprint;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class FingerprintModule_ProvidesFingerprintManagerFactory
    implements Factory<FingerprintManager> {
  private final FingerprintModule module;

  private final Provider<Context> contextProvider;

  public FingerprintModule_ProvidesFingerprintManagerFactory(
      FingerprintModule module, Provider<Context> contextProvider) {
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  /**
   * If providesFingerprintManager returns null, this throws NullPointerException at resolution
   * time. That also breaks FingerprintUiHelperBuilder creation and helper injection, since both
   * depend on this value.
   */
  @Override
  public FingerprintManager get() {
    return Preconditions.checkNotNull(
        module.providesFingerprintManager(contextProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<FingerprintManager> create(
      FingerprintModule module, Provider<Context> contextProvider) {
    return new FingerprintModule_ProvidesFingerprintManagerFactory(module, contextProvider);
  }
}
