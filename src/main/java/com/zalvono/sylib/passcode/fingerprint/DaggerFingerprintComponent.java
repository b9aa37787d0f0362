/*
 * Builds the object graph that fills a FingerprintHelper's fields, starting from one
 * FingerprintModule. Builder.build checks that the module is set, the constructor calls initialize
 * once to wire every provider, and inject then copies values from those providers into a helper.
 * Providers wrapped in DoubleCheck.provider call the module on first use and then return that same
 * object, so one component shares its Context, KeyguardManager, FingerprintManager, KeyGenerator,
 * KeyStore and Cipher across every helper it injects. The UI helper builder and dialog fragment
 * providers are not wrapped, so each injection gets new instances of them.
 */
package com.zalvono.sylib.passcode.fingerprint;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.inject.Provider;

public final class DaggerFingerprintComponent implements FingerprintComponent {
  private Provider<Context> providesContextProvider;

  private Provider<KeyguardManager> providesKeyguardManagerProvider;

  private Provider<FingerprintManager> providesFingerprintManagerProvider;

  private Provider<KeyGenerator> providesKeyGeneratorProvider;

  private Provider<FingerprintUiHelper.FingerprintUiHelperBuilder>
      fingerprintUiHelperBuilderProvider;

  private MembersInjector<FingerprintAuthenticationDialogFragment>
      fingerprintAuthenticationDialogFragmentMembersInjector;

  private Provider<FingerprintAuthenticationDialogFragment>
      fingerprintAuthenticationDialogFragmentProvider;

  private Provider<KeyStore> providesKeystoreProvider;

  private Provider<Cipher> providesCipherProvider;

  private MembersInjector<FingerprintHelper> fingerprintHelperMembersInjector;

  private DaggerFingerprintComponent(Builder builder) {
    // The constructor is private and only Builder.build calls it, and build has already rejected a
    // missing module, so this assert is a second check that runs only when assertions are enabled.
    assert builder != null;
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Order matters here: each create call stores the provider field as it stands at that moment.
   * providesContextProvider must be assigned before the keyguard and fingerprint manager
   * factories, and providesKeystoreProvider before the cipher factory, or those factories would
   * hold null.
   */
  private void initialize(final Builder builder) {
    this.providesContextProvider =
        DoubleCheck.provider(FingerprintModule_ProvidesContextFactory.create(builder.fingerprintModule));

    this.providesKeyguardManagerProvider =
        DoubleCheck.provider(
            FingerprintModule_ProvidesKeyguardManagerFactory.create(
                builder.fingerprintModule, providesContextProvider));

    this.providesFingerprintManagerProvider =
        DoubleCheck.provider(
            FingerprintModule_ProvidesFingerprintManagerFactory.create(
                builder.fingerprintModule, providesContextProvider));

    this.providesKeyGeneratorProvider =
        DoubleCheck.provider(
            FingerprintModule_ProvidesKeyGeneratorFactory.create(builder.fingerprintModule));

    // This provider has no DoubleCheck wrapper, so every get builds a new
    // FingerprintUiHelperBuilder, while all of them share the one cached FingerprintManager.
    this.fingerprintUiHelperBuilderProvider =
        FingerprintUiHelper_FingerprintUiHelperBuilder_Factory.create(
            providesFingerprintManagerProvider);

    this.fingerprintAuthenticationDialogFragmentMembersInjector =
        FingerprintAuthenticationDialogFragment_MembersInjector.create(
            fingerprintUiHelperBuilderProvider);

    // Each get creates a new FingerprintAuthenticationDialogFragment and sets its builder field
    // through the members injector above.
    this.fingerprintAuthenticationDialogFragmentProvider =
        FingerprintAuthenticationDialogFragment_Factory.create(
            fingerprintAuthenticationDialogFragmentMembersInjector);

    this.providesKeystoreProvider =
        DoubleCheck.provider(
            FingerprintModule_ProvidesKeystoreFactory.create(builder.fingerprintModule));

    // The Cipher is built from the same cached KeyStore that the helper receives, so both fields
    // of an injected helper refer to one KeyStore instance.
    this.providesCipherProvider =
        DoubleCheck.provider(
            FingerprintModule_ProvidesCipherFactory.create(
                builder.fingerprintModule, providesKeystoreProvider));

    this.fingerprintHelperMembersInjector =
        FingerprintHelper_MembersInjector.create(
            providesContextProvider,
            providesKeyguardManagerProvider,
            providesFingerprintManagerProvider,
            providesKeyGeneratorProvider,
            fingerprintAuthenticationDialogFragmentProvider,
            providesCipherProvider,
            providesKeystoreProvider);
  }

  /**
   * Calling inject twice on the same helper gives it the same cached managers, key objects and
   * Cipher again, but a new dialog fragment and a new UI helper builder inside it.
   */
  @Override
  public void inject(FingerprintHelper fingerprintHelper) {
    fingerprintHelperMembersInjector.injectMembers(fingerprintHelper);
  }

  public static final class Builder {
    private FingerprintModule fingerprintModule;

    private Builder() {}

    /**
     * A module that was never set fails here with IllegalStateException. Passing null to
     * fingerprintModule fails earlier, with a NullPointerException from checkNotNull.
     */
    public FingerprintComponent build() {
      if (fingerprintModule == null) {
        throw new IllegalStateException(FingerprintModule.class.getCanonicalName() + " must be set");
      }
      return new DaggerFingerprintComponent(this);
    }

    public Builder fingerprintModule(FingerprintModule fingerprintModule) {
      this.fingerprintModule = Preconditions.checkNotNull(fingerprintModule);
      return this;
    }
  }
}
