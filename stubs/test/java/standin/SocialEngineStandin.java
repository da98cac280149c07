/*
 * Host stand-in: the social-photo native engine (libSpSocialEngine-jni with OpenSSL), which the
 * repository does not hold. init keeps a key made from the app's package and the device id;
 * getGreenTeaB encrypts (AES-GCM, output Base64 text) and getCoffeeB reverses it, so the account
 * data SpSocialAccountStore keeps in the preferences round-trips. Data that does not decrypt
 * gives an empty result.
 */
package standin;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.welmerex.sdk.socialphoto.internal.SpSocialEngine;

@Implements(SpSocialEngine.class)
public class SocialEngineStandin {

    private static final int IV_LENGTH = 12;
    private static byte[] key;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static void init(Context context) {
        try {
            String seed = context.getPackageName() + "/"
                    + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8)), 16);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected static byte[] getGreenTeaB(Buffer buf, int bufLen) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            byte[] sealed = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(bytes(buf, bufLen));
            byte[] out = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
            System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
            return Base64.encode(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected static byte[] getCoffeeB(Buffer buf, int bufLen) {
        try {
            byte[] in = Base64.decode(bytes(buf, bufLen), Base64.NO_WRAP);
            if (in.length <= IV_LENGTH) {
                return new byte[0];
            }
            return cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(in, IV_LENGTH)).doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            return new byte[0];
        }
    }

    private static Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }

    private static byte[] bytes(Buffer buf, int length) {
        byte[] bytes = new byte[length];
        ((ByteBuffer) buf).duplicate().get(bytes);
        return bytes;
    }
}
