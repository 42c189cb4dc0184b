package com.ralmetro.gesture;

//default logger of the SDK: one console line per log call
public class DefaultLogger implements GesLogger {
	public void d(String tag, String msg) { print("D", tag, msg); }
	public void i(String tag, String msg) { print("I", tag, msg); }
	public void v(String tag, String msg) { print("V", tag, msg); }
	public void w(String tag, String msg) { print("W", tag, msg); }
	public void e(String tag, String msg) { print("E", tag, msg); }

	/**
	 * One line per call, for example "E/RalmetroGestureSdk: default"; it goes to standard output
	 * only.
	 */
	private static void print(String level, String tag, String msg) {
		System.out.println(level + "/" + tag + ": " + msg);
	}
}
