package com.valvotia.sdk.android.presing;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reverses the lyrics SDK's encryption of PreSing data: Base64 of salt (16 bytes), IV (12 bytes)
 * and AES-GCM ciphertext, keyed by PBKDF2WithHmacSHA1 of the password and salt.
 */
final class Decryptor {
    private static final int SALT_LENGTH = 16;
    private static final int IV_LENGTH = 12;
    private static final int ITERATIONS = 1000;
    private static final int KEY_BITS = 128;

    private Decryptor() {
    }

    /**
     * @return the plain text, or null for no data, data that is not ours, or a wrong password
     */
    static String decrypt(String praData, char[] password) throws PreSingException {
        if (praData == null) {
            return null;
        }
        byte[] in;
        try {
            in = Base64.decode(praData, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (in.length <= SALT_LENGTH + IV_LENGTH) {
            return null;
        }
        try {
            PBEKeySpec spec = new PBEKeySpec(password, Arrays.copyOfRange(in, 0, SALT_LENGTH), ITERATIONS, KEY_BITS);
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, in, SALT_LENGTH, IV_LENGTH));
            byte[] plain = cipher.doFinal(in, SALT_LENGTH + IV_LENGTH, in.length - SALT_LENGTH - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (AEADBadTagException e) {
            return null;
        } catch (GeneralSecurityException e) {
            throw new PreSingException("Decryption failed.", e);
        }
    }
}
