/*
 * Static byte-level crypto: deriveKey makes a key, encrypt and decrypt use such a key with
 * AES-GCM, and saveKey stores a key string in the app data preferences. The output of encrypt is
 * exactly the layout that decrypt expects.
 */
package crypto;

import android.content.Context;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import prefs.PreferenceStore;

/**
 * AES-GCM encryption of the recovery files. The key of each file is derived with PBKDF2 from the
 * file's name and a random salt; an encrypted file holds its random IV followed by the cipher text.
 */
public class CipherUtils {

    private static final int IV_LENGTH = 12;
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A 256-bit AES key, different on every call for the same name because of the salt. */
    public static byte[] deriveKey(String name) throws GeneralSecurityException {
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        // 10000 PBKDF2 iterations and a 256-bit output give 32 bytes, an AES-256 key.
        PBEKeySpec spec = new PBEKeySpec(name.toCharArray(), salt, 10000, 256);
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
    }

    public static byte[] encrypt(byte[] key, byte[] plain) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        // A fresh random IV on every call, since reusing a GCM IV with the same key breaks its
        // secrecy.
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        byte[] encrypted = cipher.doFinal(plain);
        // Layout: the 12-byte IV, then the cipher text with its 16-byte tag appended. For example,
        // 100 plain bytes give 12 + 100 + 16 = 128 bytes.
        return ByteBuffer.allocate(IV_LENGTH + encrypted.length).put(iv).put(encrypted).array();
    }

    /** Throws when the key is not the one the data was encrypted with or the data was altered. */
    public static byte[] decrypt(byte[] key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The IV is read back from the first 12 bytes and the rest is decrypted; data shorter than
        // 28 bytes, the IV plus the tag, throws.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, data, 0, IV_LENGTH));
        return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
    }

    /** Keeps the latest key in the app's private preferences. */
    public static void saveKey(Context context, String key) {
        PreferenceStore.get(context, PreferenceStore.PrefKind.APP_DATA_PREF).put("recover_key", key);
    }
}
