package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' connection result: an error code, never with a resolution.
 */
public class ConnectionResult {
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
	public static final int SIGN_IN_REQUIRED = 4;

	/**
	 * No resolution methods, unlike Play services' class.
	 */
	private final int mErrorCode;

	public ConnectionResult(int errorCode) {
		mErrorCode = errorCode;
	}

	public int getErrorCode() {
		return mErrorCode;
	}
}
