/*
 * Static helpers for request signing. They produce an HMAC-SHA1 signature Base64-encoded on one
 * line, an MD5 digest as lowercase hex, and a nonce read from the system nanosecond clock. The
 * methods share no state and can be called in any order.
 */
package jp.welmerex.sdk.socialphoto.internal.cloudservices;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class SpSocialOAuthHelper
{
	
	private static final String HMAC_SHA1_ALGORITHM = "HmacSHA1";
	private static final String MD5_ALGORITHM = "MD5";
	

	/**
	 * HMAC SHA-1アルゴリズムを用いてBase64エンコードした結果を返す
	 */
	public static String SP_HMAC_SHA1_Base64(String keyString, String str)
	throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, SignatureException, InvalidKeyException, UnsupportedEncodingException
	{
		try
		{
	        // The key bytes use the platform default charset, while the message below is encoded
	        // as UTF-8.
	        SecretKeySpec key = new SecretKeySpec(keyString.getBytes(), HMAC_SHA1_ALGORITHM);
	        // A new Mac is created and initialized on each call, so no Mac instance is shared
	        // between callers.
	        Mac mac = Mac.getInstance(HMAC_SHA1_ALGORITHM);
	        mac.init(key);
	        byte[] result = mac.doFinal(str.getBytes("UTF-8"));
	        // HMAC-SHA1 yields 20 bytes, which encode to 28 Base64 characters; NO_WRAP keeps that
	        // string free of line breaks.
	        return Base64.encodeToString(result, Base64.NO_WRAP);
		}
		catch(IllegalStateException e)
		{
			throw e;
		}
		catch(UnsupportedEncodingException e)
		{
			throw e;
		}
	}
	
	
	/**
	 * MD5アルゴリズムを用いてダイジェストを算出し文字列を返す
	 */
	public static String SP_MD5(String str)
	throws  NoSuchAlgorithmException, NoSuchProviderException
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance(MD5_ALGORITHM);
			md.update(str.getBytes());
			byte[] digest = md.digest();
			
			StringBuffer buf = new StringBuffer();
			for (int i = 0; i < digest.length; ++i)
			{
				// Masking with 0xFF turns a negative byte such as -1 into 255 ("ff") instead of
				// the sign-extended "ffffffff".
				String hex = Integer.toHexString(0xFF & digest[i]);
				// 1桁の値は先頭を0で埋めて2桁にする
				if (hex.length() == 1)
				{
					buf.append('0');
				}
				buf.append(hex);
			}
			// MD5's 16 bytes give a 32-character hex string.
			return buf.toString();
		}
		catch(IllegalStateException e)
		{
			throw e;
		}
	}
	
	
	/**
	 * ノンスを生成して返す
	 */
	public static String SP_GET_NONCE()
	{
		// nanoTime can be negative, in which case the nonce string starts with '-'.
		long nonce = System.nanoTime();
		return Long.toString(nonce);
	}
}
