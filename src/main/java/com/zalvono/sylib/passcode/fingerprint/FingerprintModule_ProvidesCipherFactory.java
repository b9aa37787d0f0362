/*
 * Supplies a Cipher by passing a KeyStore from keyStoreProvider to the module's providesCipher and
 * rejecting a null result.
 */
package com.zalvono.sylib.passcode.fingerprint;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.inject.Provider;

public final class FingerprintModule_ProvidesCipherFactory implements Factory<Cipher> {
  private final FingerprintModule module;

  private final Provider<KeyStore> keyStoreProvider;

  public FingerprintModule_ProvidesCipherFactory(
      FingerprintModule module, Provider<KeyStore> keyStoreProvider) {
    assert module != null;
    this.module = module;
    assert keyStoreProvider != null;
    this.keyStoreProvider = keyStoreProvider;
  }

  /**
   * The KeyStore is resolved on every call. A null from providesCipher becomes a
   * NullPointerException with the given message instead of reaching the helper.
   */
  @Override
  public Cipher get() {
    return Preconditions.checkNotNull(
        module.providesCipher(keyStoreProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Cipher> create(
      FingerprintModule module, Provider<KeyStore> keyStoreProvider) {
    return new FingerprintModule_ProvidesCipherFactory(module, keyStoreProvider);
  }
}
