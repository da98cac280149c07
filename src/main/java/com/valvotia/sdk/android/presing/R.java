package com.valvotia.sdk.android.presing;

public final class R {
	public static final class string {
		public static final int app_name = 2131492905;
	}
}
