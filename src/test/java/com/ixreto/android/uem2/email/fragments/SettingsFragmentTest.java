/*
 * Drives SettingsActivity under Robolectric with a settings object placed under the "ALL" key of
 * AuthRegistry. For the fingerprint test it prepares the device: the permission, a reader with one
 * enrolled finger, a secure lock screen, and a Java security provider named "AndroidKeyStore" that
 * keeps AES keys by alias in a static map. The restart test changes switches and on-hold choices
 * and polls AccountSettingDatabase until the last choice is stored. It then drops the registry and
 * the database instance and reopens the screen from the stored row.
 */
package com.ixreto.android.uem2.email.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ixreto.R;
import com.ixreto.account.AccountSettings;
import com.ixreto.account.async.TaskManager;
import com.ixreto.account.database.AccountSettingDatabase;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.android.uem2.session.MailAccount;
import com.ixreto.msa.v3.application.presentation.views.activities.SettingsActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /**
     * Registers the account as both account and session and puts the given settings under "ALL"
     * for the screen to read; setup() then takes the activity through resume.
     */
    private static SettingsActivity open(AccountSettings all) {
        MailAccount anna = new MailAccount("anna@example.com");
        AuthRegistry.getInstance().setAccount(anna);
        AuthRegistry.getInstance().setSession(anna);
        AuthRegistry.getInstance().getAccountSettings().put("ALL", all);
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /**
     * Resetting before as well as after each test clears registry, task and database state that
     * another test class in the same JVM may have left.
     */
    @Before
    @After
    public void close() {
        TaskManager.getInstance().cancelAll();
        AuthRegistry.getInstance().reset();
        AccountSettingDatabase.closeInstance();
    }

    /** The device's key store as the app reaches it ("AndroidKeyStore"): AES keys by alias. */
    public static final class DeviceKeyStore extends Provider {
        /**
         * Static so that keys made by Generator are seen by Store. Only engineDeleteEntry removes
         * entries, so keys outlive each test.
         */
        static final Map<String, Key> keys = new HashMap<>();

        /**
         * The two entries map the KeyStore type and the AES KeyGenerator to the nested classes, so
         * KeyStore.getInstance("AndroidKeyStore") and KeyGenerator.getInstance("AES",
         * "AndroidKeyStore") reach them.
         */
        public DeviceKeyStore() {
            super("AndroidKeyStore", "1", "test stand-in for the device key store");
            put("KeyStore.AndroidKeyStore", Store.class.getName());
            put("KeyGenerator.AES", Generator.class.getName());
        }

        /**
         * Only the spec form of init records anything: it takes the alias, and engineGenerateKey
         * stores the new key under that alias.
         */
        public static final class Generator extends KeyGeneratorSpi {
            private String alias;

            @Override protected void engineInit(SecureRandom random) { }
            @Override protected void engineInit(int keysize, SecureRandom random) { }
            /**
             * Any spec that is not a KeyGenParameterSpec fails this cast with ClassCastException.
             */
            @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
                alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
            }
            /**
             * If init never received a spec, alias is still null and HashMap stores the key under
             * a null key.
             */
            @Override protected SecretKey engineGenerateKey() {
                SecretKey key = new SecretKeySpec(new byte[16], "AES");
                keys.put(alias, key);
                return key;
            }
        }

        /**
         * Key entries live only in the shared map. Certificates are not kept, and load and store
         * ignore their streams, which suits KeyStore.load(null).
         */
        public static final class Store extends KeyStoreSpi {
            @Override public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
            @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
            @Override public Certificate engineGetCertificate(String alias) { return null; }
            @Override public Date engineGetCreationDate(String alias) { return null; }
            @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { keys.put(alias, key); }
            /**
             * Raw byte keys are dropped, so only Key objects can be looked up afterwards.
             */
            @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { }
            @Override public void engineSetCertificateEntry(String alias, Certificate cert) { }
            @Override public void engineDeleteEntry(String alias) { keys.remove(alias); }
            @Override public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
            @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
            @Override public int engineSize() { return keys.size(); }
            @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
            @Override public boolean engineIsCertificateEntry(String alias) { return false; }
            @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
            @Override public void engineStore(OutputStream stream, char[] password) { }
            @Override public void engineLoad(InputStream stream, char[] password) { }
        }
    }

    /** The device: a fingerprint reader with one finger enrolled, a secure lock screen, its key store. */
    public static ShadowFingerprintManager fingerprintReader() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        ShadowFingerprintManager reader = Shadow.extract(app.getSystemService(FingerprintManager.class));
        reader.setIsHardwareDetected(true);
        reader.setDefaultFingerprints(1);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        // Security.addProvider returns -1 and changes nothing when a provider with this name is
        // already installed, so repeated calls keep the first instance.
        Security.addProvider(new DeviceKeyStore());
        return reader;
    }

    @Test
    public void fingerprintIsOnlyTurnedOnByARecognisedFinger() {
        ShadowFingerprintManager reader = fingerprintReader();
        AccountSettings all = new AccountSettings(new HashMap<>());
        SettingsActivity a = open(all);
        CompoundButton fingerprint = a.findViewById(R.id.uem_settings_enable_fingerprint);
        assertTrue(fingerprint.isShown());
        // The click only starts fingerprint authentication; the switch stays off until the reader
        // reports a match.
        fingerprint.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(fingerprint.isChecked());
        reader.authenticationSucceeds();
        // Idling for two seconds lets callbacks posted after the successful match run before the
        // switch is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(fingerprint.isChecked());
        // The result is written into the very settings object the screen was given.
        assertEquals("1", all.getString("use_fingerprint"));
    }

    @Test
    public void changedSettingsAreReadBackAfterARestart() throws Exception {
        SettingsActivity a = open(new AccountSettings(new HashMap<>()));
        // Remote images load by default; the user turns them off.
        a.findViewById(R.id.uem_settings_load_images_switch).performClick();
        // Each on-hold row opens a list of choices; going back returns to the main settings before
        // the reject row is opened.
        a.findViewById(R.id.uem_settings_on_hold_release).performClick();
        a.findViewById(R.id.uem_on_hold_release_permit_email).performClick();
        a.onBackPressed();
        a.findViewById(R.id.uem_settings_on_hold_reject).performClick();
        a.findViewById(R.id.uem_on_hold_reject_block_domain).performClick();
        AccountSettings saved = null;
        // The save may finish later, so the loop polls up to 100 times, 50 ms apart, reloading the
        // stored row until its "on_hold_reject" value is 3, the value the test waits for after the
        // last change.
        for (int i = 0; i < 100 && (saved == null || saved.getInt("on_hold_reject") != 3); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            saved = AccountSettingDatabase.getInstance(a).loadSettings(null);
        }
        // Dropping the registry and the database instance makes the reopened screen depend only on
        // what was written to the file.
        AuthRegistry.getInstance().reset();
        AccountSettingDatabase.closeInstance();
        SettingsActivity again = open(AccountSettingDatabase.getInstance(RuntimeEnvironment.getApplication()).loadSettings(null));
        // The failure message prints the stored settings map, which tells a missing write apart
        // from a wrong read.
        assertFalse(String.valueOf(saved.getSettings()), ((CompoundButton) again.findViewById(R.id.uem_settings_load_images_switch)).isChecked());
        assertEquals(again.getString(R.string.uem_on_hold_release_permit_email),
                ((TextView) again.findViewById(R.id.uem_settings_on_hold_release_text)).getText().toString());
        assertEquals(again.getString(R.string.uem_on_hold_reject_block_domain),
                ((TextView) again.findViewById(R.id.uem_settings_on_hold_reject_text)).getText().toString());
    }
}
