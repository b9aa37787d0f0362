/*
 * Supplies a KeyGenerator from the module's providesKeyGenerator, which takes no arguments.
 */
package com.zalvono.sylib.passcode.fingerprint;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.crypto.KeyGenerator;

public final class FingerprintModule_ProvidesKeyGeneratorFactory implements Factory<KeyGenerator> {
  private final FingerprintModule module;

  public FingerprintModule_ProvidesKeyGeneratorFactory(FingerprintModule module) {
    assert module != null;
    this.module = module;
  }

  /**
   * A null from the module is turned into a NullPointerException with the message shown, instead
   * of being returned.
   */
  @Override
  public KeyGenerator get() {
    return Preconditions.checkNotNull(
        module.providesKeyGenerator(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<KeyGenerator> create(FingerprintModule module) {
    return new FingerprintModule_ProvidesKeyGeneratorFactory(module);
  }
}
