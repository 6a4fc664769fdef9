/*
 * Checks that SecurePrefs stores neither its keys nor its values as readable text. Robolectric has
 * no Android key store, so the test registers a provider named AndroidKeyStore whose key store and
 * AES key generator share one in-memory map. Generating a key puts it under the spec's alias, and
 * the key store returns it by that alias. The provider is added before each test and removed after
 * it, but only when this class was the one that added it.
 */
package com.zenvotro.mtsplus.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/** SecurePrefs keeps its values encrypted under a key of the key store. */
@RunWith(RobolectricTestRunner.class)
public class SecurePrefsTest {

    /** Robolectric has no Android key store: AES keys kept in memory under their alias. */
    public static class MemoryKeyStore extends KeyStoreSpi {
        /**
         * Static so the generator and every key store instance share the keys; the map is not
         * cleared between tests.
         */
        static final Map<String, Key> keys = new HashMap<>();
        public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
        public Certificate[] engineGetCertificateChain(String alias) { return null; }
        public Certificate engineGetCertificate(String alias) { return null; }
        public Date engineGetCreationDate(String alias) { return null; }
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { keys.put(alias, key); }
        /**
         * Only Key objects are kept: raw encoded keys and certificate entries are refused, and
         * certificate lookups answer null.
         */
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        public void engineDeleteEntry(String alias) { keys.remove(alias); }
        public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
        public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
        public int engineSize() { return keys.size(); }
        public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
        public boolean engineIsCertificateEntry(String alias) { return false; }
        public String engineGetCertificateAlias(Certificate cert) { return null; }
        /**
         * Nothing is persisted, so store and load do nothing.
         */
        public void engineStore(OutputStream stream, char[] password) { }
        public void engineLoad(InputStream stream, char[] password) { }
    }

    public static class MemoryAesKeyGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        protected void engineInit(SecureRandom random) { }
        /**
         * engineGenerateKey reads this spec, so the generator must be initialised with a
         * KeyGenParameterSpec first.
         */
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) { spec = (KeyGenParameterSpec) params; }
        protected void engineInit(int keysize, SecureRandom random) { }
        protected SecretKey engineGenerateKey() {
            // Key length in bytes from the spec's bit size, e.g. 256 bits gives 32 random bytes.
            byte[] key = new byte[spec.getKeySize() / 8];
            new SecureRandom().nextBytes(key);
            SecretKey secret = new SecretKeySpec(key, "AES");
            // Putting the key under the spec's alias is what lets a later key store lookup by that
            // alias find it.
            MemoryKeyStore.keys.put(spec.getKeystoreAlias(), secret);
            return secret;
        }
    }

    private Provider installed;

    @Before
    public void installKeyStore() {
        // Services are looked up by type and algorithm, here KeyStore.AndroidKeyStore and
        // KeyGenerator.AES; installed stays null when a provider of that name already exists, so
        // removeKeyStore only removes one this class added.
        if (Security.getProvider("AndroidKeyStore") == null) {
            installed = new Provider("AndroidKeyStore", "1.0", "in-memory key store for tests") { };
            installed.put("KeyStore.AndroidKeyStore", MemoryKeyStore.class.getName());
            installed.put("KeyGenerator.AES", MemoryAesKeyGenerator.class.getName());
            Security.addProvider(installed);
        }
    }

    @After
    public void removeKeyStore() {
        if (installed != null) {
            Security.removeProvider(installed.getName());
        }
    }

    @Test
    public void keepsValuesEncrypted() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SecurePrefs prefs = SecurePrefs.getInstance(context);
        prefs.putString("userId", "hong-gildong");

        assertEquals("hong-gildong", prefs.getString("userId"));
        assertEquals("none", prefs.getString("missing", "none"));
        assertNull(prefs.getString("missing"));
        // SharedPreferences writes its XML under the app's data dir; neither the key name nor the
        // value may appear in it as plain text.
        File file = new File(context.getApplicationInfo().dataDir, "shared_prefs/mftfplus_secret_shared_prefs.xml");
        String stored = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        assertFalse(stored.contains("hong-gildong"));
        assertFalse(stored.contains("userId"));
    }
}
