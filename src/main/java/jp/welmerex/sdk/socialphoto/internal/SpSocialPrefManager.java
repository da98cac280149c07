/*
 * Keeps two optional strings in memory, one under the key "Flickr" and one under "Picasa", and
 * copies them to and from the application's default SharedPreferences. load and save reach the
 * preferences through a weak reference to the application context and return false once it has
 * been collected. setValue, getValue and removeAllItems change only the in-memory copies until
 * save runs. The static pair getStringFromBundle and getBundleFromString turn a Bundle into Base64
 * text of its gzip-compressed Parcel bytes, and back.
 */
package jp.welmerex.sdk.socialphoto.internal;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class SpSocialPrefManager implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * A key missing from the preferences loads as null.
	 */
	private static final String DEFAULT_STR = null;
	private static final String KEY_FL = "Flickr";
	private static final String KEY_PI = "Picasa";
	
	private WeakReference<Context> _contextRef = null;
	
	public SpSocialPrefManager(Application application){
		_contextRef = new WeakReference<Context>(application.getApplicationContext());
	}
	
	/**
	 * バンドルから文字列への変換 (バンドルの値をバイナリ形式で文字列に保存)
	 * @param bundle シリアライズされるバンドル
	 * @return シリアライズ表現の文字列
	 */
	public static String getStringFromBundle(Bundle bundle) {
		// The chain is Bundle, then Parcel bytes, then gzip, then Base64 with line breaks. An
		// IOException is printed and null is returned, and the Parcel is recycled in finally on
		// every path.
		Parcel parcel = Parcel.obtain();
		String servialized = null;
        try {
            parcel.writeBundle(bundle);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            GZIPOutputStream gos = new GZIPOutputStream(new BufferedOutputStream(os));
            gos.write(parcel.marshall());
            // Closing the gzip stream writes its trailer and flushes the buffered stream into os.
            // Reading os before this would give incomplete data.
            gos.close();
            byte[] buffer = os.toByteArray();
            servialized = Base64.encodeToString(buffer, Base64.DEFAULT);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            parcel.recycle();
        }
        return servialized;
	}
	
	/**
	 * 文字列からバンドルへの変換 (文字列をバンドルの値にバイナリ形式に復元)
	 * @param binaryCode シリアライズされた文字列
	 * @return デシリアライズされたバンドル
	 */
	public static Bundle getBundleFromString(String binaryCode) {
		Bundle bundle = null;
        Parcel parcel = Parcel.obtain();
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] b = new byte[1024];
            // Undoes getStringFromBundle: it decodes the Base64, then gunzips into bos 1024 bytes
            // at a time until read returns -1.
            GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(Base64.decode(binaryCode, Base64.DEFAULT)));
            int len;
            while (true) {
                len = gis.read(b);
                if (len == -1) {
                    break;
                }
                bos.write(b, 0, len);
            }
            gis.close();
            byte[] buffer = bos.toByteArray();
            parcel.unmarshall(buffer, 0, buffer.length);
            // unmarshall leaves the position at the end of the data. Without resetting it to 0,
            // readBundle would start past the bundle.
            parcel.setDataPosition(0);
            bundle = parcel.readBundle();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            parcel.recycle();
        } 
        return bundle;
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		this._reloadWithPreference(sharedPreferences, false);
	}
	
	/**
	 * Reloads both values whatever key changed, and registers this object as a listener only when
	 * needsRegister is true.
	 */
	private boolean _reloadWithPreference(SharedPreferences pref, boolean needsRegister){
		setValueFl(pref.getString(KEY_FL,DEFAULT_STR));
		setValuePi(pref.getString(KEY_PI,DEFAULT_STR));
		
		if(needsRegister)
			pref.registerOnSharedPreferenceChangeListener(this);
		return true;
	}
	
	private boolean _saveWithPreference(SharedPreferences pref, boolean needsUnregister){
		SharedPreferences.Editor edit = pref.edit();
		edit.putString(KEY_FL, getValueFl());
		edit.putString(KEY_PI, getValuePi());
		// commit writes synchronously and reports success. putString with a null value removes the
		// key, so a save after removeAllItems deletes both entries.
		boolean res = edit.commit();
		if(needsUnregister)
			pref.unregisterOnSharedPreferenceChangeListener(this);
		return res;
	}
	
	public void removeAllItems(){
		setValueFl(null);
		setValuePi(null);
	}
	
	public boolean load(){
		Context ctx = _contextRef.get();
		if(ctx == null){
			return false;
		}else{
			return _reloadWithPreference(PreferenceManager.getDefaultSharedPreferences(ctx), false);
		}
	}
	
	public boolean save(){
		Context ctx = _contextRef.get();
		if(ctx == null){
			return false;
		}else{
			return _saveWithPreference(PreferenceManager.getDefaultSharedPreferences(ctx), false);
		}
	}
	
	public String getValue(String key){
		// A null key throws NullPointerException here, while setValue compares the other way round
		// and ignores a null key. Any other key returns null.
		if(key.equals(KEY_FL)){
			return getValueFl();
		}
		
		if(key.equals(KEY_PI)){
			return getValuePi();
		}
		
		return null;
	}
	
	public void setValue(String key, String value){
		if(KEY_FL.equals(key)){
			setValueFl(value);
		}
		
		if(KEY_PI.equals(key)){
			setValuePi(value);
		}
	}
	
	private String valueFl;
	private String getValueFl() {
		return valueFl;
	}
	private void setValueFl(String valueFl) {
		this.valueFl = valueFl;
	}
	
	private String valuePi;
	private String getValuePi() {
		return valuePi;
	}
	private void setValuePi(String valuePi) {
		this.valuePi = valuePi;
	}
	
}
