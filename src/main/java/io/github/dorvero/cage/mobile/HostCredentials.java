/*
 * Stores reconnect credentials in SharedPreferences, encrypted with an AES-GCM key held in the
 * Android Keystore. The current host's relay and pin sit under plain keys next to its sealed
 * token. Each host ever saved also keeps a copy under a key hashed from its relay and pin, so
 * switching back to it restores its token. The relay and pin are bound in as associated data, so a
 * token cannot be opened under another pair.
 */
package io.github.dorvero.cage.mobile;

import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class HostCredentials {
    private static final String ALIAS = "cage-mobile-saved-host-aes-v1";
    private static final String SEALED = "sealed-lookup-v1";
    private final SharedPreferences prefs;

    HostCredentials(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    boolean saved() {
        return prefs.contains(SEALED);
    }

    /**
     * With nothing saved, both stored values read as empty, so only an empty relay and pin match.
     */
    boolean matches(String relay, String pin) {
        return relay.equals(prefs.getString("relay", ""))
                && pin.equals(prefs.getString("pin", ""));
    }

    /**
     * Hashing the context gives every relay and pin pair its own stable slot without putting them
     * in the key name.
     */
    private static String entry(String relay, String pin) throws Exception {
        return "host-lookup-v2-" + Base64.encodeToString(MessageDigest.getInstance("SHA-256")
                .digest(context(relay, pin)), Base64.NO_WRAP | Base64.URL_SAFE);
    }

    private static KeyStore store() throws Exception {
        KeyStore value = KeyStore.getInstance("AndroidKeyStore");
        value.load(null);
        return value;
    }

    /**
     * Decrypting callers pass false, so a missing key raises an error instead of creating a fresh
     * key that could open nothing stored.
     */
    private SecretKey key(boolean create) throws Exception {
        KeyStore value = store();
        if (value.containsAlias(ALIAS)) {
            return (SecretKey) value.getKey(ALIAS, null);
        }
        if (!create) {
            throw new IOException("设备凭据不可用。");
        }
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(256)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }

    /**
     * Serves both as GCM associated data and as entry's hash input, so both name the same pair.
     */
    private static byte[] context(String relay, String pin) {
        return ("Cage saved host v1\n" + relay + "\n" + pin)
                .getBytes(StandardCharsets.UTF_8);
    }

    synchronized void save(String relay, String pin, String token) throws Exception {
        SharedPreferences.Editor editor = prefs.edit()
                .putString("relay", relay)
                .putString("pin", pin);
        // These still read the previous host because the editor has not been committed. Its
        // current token is archived under its own slot.
        String oldRelay = prefs.getString("relay", "");
        String oldPin = prefs.getString("pin", "");
        if (prefs.contains(SEALED)) {
            editor.putString(entry(oldRelay, oldPin), prefs.getString(SEALED, ""));
        }
        if (token != null) {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(true));
            cipher.updateAAD(context(relay, pin));
            byte[] plain = token.getBytes(StandardCharsets.UTF_8);
            byte[] encrypted;
            try {
                encrypted = cipher.doFinal(plain);
            } finally {
                Arrays.fill(plain, (byte) 0);
            }
            // The stored form is base64 IV, a dot, then base64 ciphertext with its tag; lookup
            // splits on that dot.
            String sealed = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
                    + "." + Base64.encodeToString(encrypted, Base64.NO_WRAP);
            editor.putString(SEALED, sealed).putString(entry(relay, pin), sealed);
        } else if (!matches(relay, pin)) {
            String stored = prefs.getString(entry(relay, pin), null);
            if (stored == null) {
                editor.remove(SEALED);
            } else {
                editor.putString(SEALED, stored);
            }
        }
        // All changes land in one commit, so a failure leaves the previous host as it was.
        if (!editor.commit()) {
            throw new IOException("无法保存主机。");
        }
    }

    synchronized String lookup(String relay, String pin) throws Exception {
        String sealed = matches(relay, pin)
                ? prefs.getString(SEALED, "")
                : prefs.getString(entry(relay, pin), "");
        // A missing entry reads as the empty string, which splits into one part and is reported as
        // no credential.
        String[] parts = sealed.split("\\.", -1);
        if (parts.length != 2) {
            throw new IOException("无可用重连凭据。");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // A 128-bit tag is checked. A wrong key, altered data, or a relay and pin that differ from
        // those used when sealing make doFinal throw.
        cipher.init(Cipher.DECRYPT_MODE, key(false), new GCMParameterSpec(
                128, Base64.decode(parts[0], Base64.NO_WRAP)));
        cipher.updateAAD(context(relay, pin));
        byte[] decrypted = cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP));
        try {
            // A decoder is used so malformed bytes throw rather than being silently replaced.
            String lookup = StandardCharsets.UTF_8.newDecoder()
                    .decode(ByteBuffer.wrap(decrypted)).toString();
            if (!Invitation.capability(lookup)) {
                throw new IOException("重连凭据无效。");
            }
            return lookup;
        } finally {
            Arrays.fill(decrypted, (byte) 0);
        }
    }

    /**
     * Only the current host's slot is removed; slots of hosts saved earlier stay in place.
     */
    synchronized void forget() throws Exception {
        if (!prefs.edit()
                .remove(entry(prefs.getString("relay", ""), prefs.getString("pin", "")))
                .remove(SEALED)
                .remove("relay")
                .remove("pin")
                .commit()) {
            throw new IOException("无法移除主机。");
        }
    }
}
