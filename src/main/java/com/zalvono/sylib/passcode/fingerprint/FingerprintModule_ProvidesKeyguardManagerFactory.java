/*
 * Supplies a KeyguardManager by passing a Context from contextProvider to the module's
 * providesKeyguardManager and rejecting a null result.
 */
package com.zalvono.sylib.passcode.fingerprint;

import android.app.KeyguardManager;
import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class FingerprintModule_ProvidesKeyguardManagerFactory
    implements Factory<KeyguardManager> {
  private final FingerprintModule module;

  private final Provider<Context> contextProvider;

  public FingerprintModule_ProvidesKeyguardManagerFactory(
      FingerprintModule module, Provider<Context> contextProvider) {
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  /**
   * The Context is resolved on every call. A null KeyguardManager from the module throws
   * NullPointerException here, so an injected helper never receives null in that field from this
   * factory.
   */
  @Override
  public KeyguardManager get() {
    return Preconditions.checkNotNull(
        module.providesKeyguardManager(contextProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<KeyguardManager> create(
      FingerprintModule module, Provider<Context> contextProvider) {
    return new FingerprintModule_ProvidesKeyguardManagerFactory(module, contextProvider);
  }
}
