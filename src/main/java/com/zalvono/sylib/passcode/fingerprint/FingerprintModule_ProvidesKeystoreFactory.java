/*
 * Supplies a KeyStore from the module's providesKeystore, which takes no arguments.
 */
package com.zalvono.sylib.passcode.fingerprint;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.security.KeyStore;

public final class FingerprintModule_ProvidesKeystoreFactory implements Factory<KeyStore> {
  private final FingerprintModule module;

  public FingerprintModule_ProvidesKeystoreFactory(FingerprintModule module) {
    assert module != null;
    this.module = module;
  }

  /**
   * A null from providesKeystore fails here with NullPointerException, which also stops the Cipher
   * factory that depends on this KeyStore.
   */
  @Override
  public KeyStore get() {
    return Preconditions.checkNotNull(
        module.providesKeystore(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<KeyStore> create(FingerprintModule module) {
    return new FingerprintModule_ProvidesKeystoreFactory(module);
  }
}
