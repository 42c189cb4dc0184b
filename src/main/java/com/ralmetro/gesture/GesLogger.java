package com.ralmetro.gesture;

//logger interface of the SDK, register your own with LogAdapter.registerLogger
public interface GesLogger {
	/**
	 * Each call gets the SDK tag and the message; implementations must supply all five.
	 */
	void d(String tag, String msg);
	void i(String tag, String msg);
	void v(String tag, String msg);
	void w(String tag, String msg);
	void e(String tag, String msg);
}
