package jp.welmerex.sdk;

import android.content.Context;
import android.telephony.TelephonyManager;

//*********************************************************************************************************************
//
// Carrier codes.
//
//*********************************************************************************************************************
enum SpCarrier {
	
	/**
	 * Each code is a string returned as-is by getCode.
	 */
	UNKNOWN("0"),
	NTT_DOCOMO("1"),
	KDDI_AU("2"),
	SOFTBANK("3"),
	NTT_FLETS("7");
	
	private String mCode;
	
	/**
	 * Retrieves an instance of carrier enum.
	 * 
	 * @param context The context of the application package.
	 * @return An instance of enum.
	 */
	public static SpCarrier getInstance(Context context) {
		// Case-insensitive substring match on the network operator name. The first match wins, in
		// the order docomo, kddi, softbank, flets. An empty name gives UNKNOWN.
		String marrier = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).
			getNetworkOperatorName().toLowerCase();
		if (marrier.indexOf("docomo") >= 0) {
			return SpCarrier.NTT_DOCOMO;
		} else if (marrier.indexOf("kddi") >= 0) {
			return SpCarrier.KDDI_AU;
		} else if (marrier.indexOf("softbank") >= 0) {
			return SpCarrier.SOFTBANK;
		} else if (marrier.indexOf("flets") >= 0) {
			return SpCarrier.NTT_FLETS;
		} else {
			return SpCarrier.UNKNOWN;
		}
	}
	
	private SpCarrier(String code) {
		mCode = code;
	}
	
	/**
	 * Retrieves the carrier code.
	 * 
	 * @return The carrier code.
	 */
	public String getCode() {
		return mCode;
	}
	
}
