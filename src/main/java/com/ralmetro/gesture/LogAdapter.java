package com.ralmetro.gesture;

public class LogAdapter {

	/**
	 * This is a static logger shared across the whole SDK. Replacing it affects every later log
	 * call.
	 */
	private static GesLogger mLogger =  new DefaultLogger();
	public static final String TAG = "RalmetroGestureSdk";

	//register custom logger for SDK which implements GesLogger
	//if logger be null, there will be no any log output.
	public static void registerLogger(GesLogger logger){
		mLogger = logger;
	}

	/**
	 * Each level checks for null, so registering a null logger silences output instead of
	 * throwing.
	 */
	public static void d(String msg) { if (mLogger != null) mLogger.d(TAG, msg); }
	public static void i(String msg) { if (mLogger != null) mLogger.i(TAG, msg); }
	public static void v(String msg) { if (mLogger != null) mLogger.v(TAG, msg); }
	public static void w(String msg) { if (mLogger != null) mLogger.w(TAG, msg); }
	public static void e(String msg) { if (mLogger != null) mLogger.e(TAG, msg); }
}
