/*
 * Wraps a set of native libraries. The static block loads them, and each public string method
 * encodes its argument as UTF-8, copies it into a direct buffer, passes the buffer and its length
 * to a native routine and decodes the returned bytes as UTF-8. The public methods are synchronized
 * on the class, so only one of them runs at a time.
 */
package jp.welmerex.sdk.socialphoto.internal;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * ネイティブ実装のエンジン
 * 
 * JNI ネイティブ実装層を提供します
 * (このクラスは内部的に利用されます。すべての公開メソッドはスレッドセーフです)
 */
public final class SpSocialEngine {
	
	private SpSocialEngine(){
	}
	
	static{
		// Loaded once, when the class initializes, before any native method here can be called.
		System.loadLibrary("crypto.1.0.0");
		System.loadLibrary("ssl.1.0.0");
		System.loadLibrary("SpSocialEngine-jni");
	}
	
	public native static void init(Context ctx);
	private native static String getGreenTeaS(Buffer buf, int bufLen);
	private native static String getCoffeeS(Buffer buf, int bufLen);
	private native static byte[] getGreenTeaB(Buffer buf, int bufLen);
	private native static byte[] getCoffeeB(Buffer buf, int bufLen);
	
	public static synchronized String getGreenTea(String bufString){
		// To UTF-8 from UTF-16
		byte[] bytes;
		try {
			// UTF-8 is a charset every Java platform must support, so these null returns are not
			// reached. A null argument throws NullPointerException here.
			bytes = bufString.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
		// bytes length
		int len = bytes.length;
		// Direct Buffer
		ByteBuffer dbuf = ByteBuffer.allocateDirect(len);
		
		dbuf.order(ByteOrder.nativeOrder());
		dbuf.put(bytes);
		
		// put leaves the position at the end of the data, and rewind sets it back to 0. The byte
		// count is passed to the native call separately.
		dbuf.rewind();
		
		// 実装
		bytes = getGreenTeaB(dbuf, len);
		
		// UTF-16 from UTF-8
		String res;
		try {
			res = new String(bytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
		return res;
	}
	
	public static synchronized String getCoffee(String bufString){
		// To UTF-8 from UTF-16
		byte[] bytes;
		try {
			bytes = bufString.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
		// bytes length
		int len = bytes.length;
		// Direct Buffer
		ByteBuffer dbuf = ByteBuffer.allocateDirect(len);
		
		dbuf.order(ByteOrder.nativeOrder());
		dbuf.put(bytes);
		
		dbuf.rewind();
		
		// 実装
		bytes = getCoffeeB(dbuf, len);
		
		// UTF-16 from UTF-8
		String res;
		try {
			res = new String(bytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
		return res;
	}

}
