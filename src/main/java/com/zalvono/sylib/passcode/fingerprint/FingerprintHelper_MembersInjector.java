/*
 * Fills the seven package-visible dependency fields of a FingerprintHelper from seven providers.
 * They are the Context, the keyguard and fingerprint managers, a KeyGenerator, the authentication
 * dialog fragment, a Cipher and a KeyStore. The instance method assigns all of them in one pass,
 * while each static method sets a single field from any provider passed in.
 */
package com.zalvono.sylib.passcode.fingerprint;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;

import dagger.MembersInjector;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.inject.Provider;

public final class FingerprintHelper_MembersInjector
    implements MembersInjector<FingerprintHelper> {
  private final Provider<Context> mContextProvider;

  private final Provider<KeyguardManager> mKeyguardManagerProvider;

  private final Provider<FingerprintManager> mFingerprintManagerProvider;

  private final Provider<KeyGenerator> mKeyGeneratorProvider;

  private final Provider<FingerprintAuthenticationDialogFragment> mFingerprintFragmentProvider;

  private final Provider<Cipher> mCipherProvider;

  private final Provider<KeyStore> mKeyStoreProvider;

  /**
   * The providers are stored rather than resolved here, so get is only called on them when
   * injectMembers runs. The asserts catch a null provider only when assertions are enabled.
   */
  public FingerprintHelper_MembersInjector(
      Provider<Context> mContextProvider,
      Provider<KeyguardManager> mKeyguardManagerProvider,
      Provider<FingerprintManager> mFingerprintManagerProvider,
      Provider<KeyGenerator> mKeyGeneratorProvider,
      Provider<FingerprintAuthenticationDialogFragment> mFingerprintFragmentProvider,
      Provider<Cipher> mCipherProvider,
      Provider<KeyStore> mKeyStoreProvider) {
    assert mContextProvider != null;
    this.mContextProvider = mContextProvider;
    assert mKeyguardManagerProvider != null;
    this.mKeyguardManagerProvider = mKeyguardManagerProvider;
    assert mFingerprintManagerProvider != null;
    this.mFingerprintManagerProvider = mFingerprintManagerProvider;
    assert mKeyGeneratorProvider != null;
    this.mKeyGeneratorProvider = mKeyGeneratorProvider;
    assert mFingerprintFragmentProvider != null;
    this.mFingerprintFragmentProvider = mFingerprintFragmentProvider;
    assert mCipherProvider != null;
    this.mCipherProvider = mCipherProvider;
    assert mKeyStoreProvider != null;
    this.mKeyStoreProvider = mKeyStoreProvider;
  }

  public static MembersInjector<FingerprintHelper> create(
      Provider<Context> mContextProvider,
      Provider<KeyguardManager> mKeyguardManagerProvider,
      Provider<FingerprintManager> mFingerprintManagerProvider,
      Provider<KeyGenerator> mKeyGeneratorProvider,
      Provider<FingerprintAuthenticationDialogFragment> mFingerprintFragmentProvider,
      Provider<Cipher> mCipherProvider,
      Provider<KeyStore> mKeyStoreProvider) {
    return new FingerprintHelper_MembersInjector(
        mContextProvider,
        mKeyguardManagerProvider,
        mFingerprintManagerProvider,
        mKeyGeneratorProvider,
        mFingerprintFragmentProvider,
        mCipherProvider,
        mKeyStoreProvider);
  }

  /**
   * Every call resolves all seven providers and overwrites the helper's fields. Whether the
   * objects are shared or new depends on how each provider was built; in
   * DaggerFingerprintComponent only the fragment provider returns a new object each time.
   */
  @Override
  public void injectMembers(FingerprintHelper instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The fields are assigned in declaration order. If a provider throws, for example the Cipher
    // provider when its module method fails, the fields set before it keep their new values and
    // the rest keep their old ones.
    instance.mContext = mContextProvider.get();
    instance.mKeyguardManager = mKeyguardManagerProvider.get();
    instance.mFingerprintManager = mFingerprintManagerProvider.get();
    instance.mKeyGenerator = mKeyGeneratorProvider.get();
    // Resolving the fragment provider also builds and injects a new fragment with its own
    // FingerprintUiHelperBuilder.
    instance.mFingerprintFragment = mFingerprintFragmentProvider.get();
    instance.mCipher = mCipherProvider.get();
    instance.mKeyStore = mKeyStoreProvider.get();
  }

  /**
   * The static injectors skip the null check that injectMembers does, so a null instance fails
   * with a plain NullPointerException. They can refresh one field, for example mContext, without
   * touching the other six.
   */
  public static void injectMContext(
      FingerprintHelper instance, Provider<Context> mContextProvider) {
    instance.mContext = mContextProvider.get();
  }

  public static void injectMKeyguardManager(
      FingerprintHelper instance, Provider<KeyguardManager> mKeyguardManagerProvider) {
    instance.mKeyguardManager = mKeyguardManagerProvider.get();
  }

  public static void injectMFingerprintManager(
      FingerprintHelper instance, Provider<FingerprintManager> mFingerprintManagerProvider) {
    instance.mFingerprintManager = mFingerprintManagerProvider.get();
  }

  public static void injectMKeyGenerator(
      FingerprintHelper instance, Provider<KeyGenerator> mKeyGeneratorProvider) {
    instance.mKeyGenerator = mKeyGeneratorProvider.get();
  }

  public static void injectMFingerprintFragment(
      FingerprintHelper instance,
      Provider<FingerprintAuthenticationDialogFragment> mFingerprintFragmentProvider) {
    instance.mFingerprintFragment = mFingerprintFragmentProvider.get();
  }

  public static void injectMCipher(FingerprintHelper instance, Provider<Cipher> mCipherProvider) {
    instance.mCipher = mCipherProvider.get();
  }

  public static void injectMKeyStore(
      FingerprintHelper instance, Provider<KeyStore> mKeyStoreProvider) {
    instance.mKeyStore = mKeyStoreProvider.get();
  }
}
