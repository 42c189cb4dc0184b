/*
 * Static helpers for hex dumps, little-endian packing of numbers into bytes and back, an additive
 * byte checksum, time stamps and a simple stopwatch. The time-stamp and stopwatch helpers keep
 * static state (last message time, start time), so every caller shares one clock.
 */
package com.ralmetro.gesture;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

class Utils {
	public static String ToString(int[] buffer, int offset, int length) {
		StringBuffer tmp = new StringBuffer();
		for (int i = 0; i < length; ++i) {
			// Prints each value as 8 hex digits, and every entry ends with a comma.
			tmp.append(String.format("0x%1$08X,", buffer[offset + i]));
		}
		return tmp.toString();
	}

	public static String ToString(int[] buffer) {
		return ToString(buffer, 0, buffer.length);
	}

	public static String ToString(byte[] buffer, int offset, int length) {
		StringBuffer tmp = new StringBuffer();
		for (int i = 0; i < length; ++i) {
			tmp.append(String.format("0x%1$02X,", buffer[offset + i]));
		}
		return tmp.toString();
	}

	public static String ToString(byte[] buffer) {
		return ToString(buffer, 0, buffer.length);
	}

	public static String ToHex(final byte n) {
		return String.format("0x%1$02X,", n);
	}

	public static String ToHex(final int n) {
		return String.format("0x%1$08X,", n);
	}

	public static String GetTraceInfo() {
		return Thread.currentThread().getStackTrace()[3].toString();
	}

	public static int GetInt(byte[] buffer, int offset, int len) {
		int result = 0;

		// Reads len bytes as little-endian, walking from the last byte back to offset. Adding 256
		// for a negative byte treats it as unsigned, so bytes {0x34, 0x12} give 0x1234, and a len
		// above 4 overflows the int.
		for (int i = offset + len - 1; i >= offset; --i) {
			result *= 256;
			result += buffer[i];
			if (buffer[i] < 0) {
				result += 256;
			}
		}

		return result;
	}

	public static long GetLong(byte[] buffer, int offset, int len) {
		long result = 0;

		for (int i = offset + len - 1; i >= offset; --i) {
			result *= 256;
			result += buffer[i];
			if (buffer[i] < 0) {
				result += 256;
			}
		}

		return result;
	}

	/**
	 * Writes value as 4 little-endian bytes, lowest first, so 0x1234 becomes 34 12 00 00, which
	 * GetInt with len 4 reads back.
	 */
	public static void Fill(byte[] buffer, int offset, int value) {
		for (int i = 0; i < 4; ++i) {
			buffer[offset + i] = (byte) ((value >> (i * 8)) & 0xFF);
		}
	}

	/**
	 * Writes 8 little-endian bytes, matching GetLong with len 8.
	 */
	public static void Fill(byte[] buffer, int offset, long value) {
		for (int i = 0; i < 8; ++i) {
			buffer[offset + i] = (byte) ((value >> (i * 8)) & 0xFF);
		}
	}

	/**
	 * Adds the bytes as unsigned values and keeps the low 8 bits: 0xFF plus 0x02 is 0x101, which
	 * gives 0x01.
	 */
	public static byte GetChecksum(byte[] buffer, int offset, int length) {
		int check_sum = 0;

		for (int i = 0; i < length; ++i) {
			check_sum += buffer[offset + i] & 0xFF;
		}

		return (byte) check_sum;
	}

	private static SimpleDateFormat mLogTimeFormat = new SimpleDateFormat(
			"HH:mm:ss:SSS", Locale.US);
	private static Date mLastMsgTime = new Date();

	/**
	 * Gives the wall-clock time plus the milliseconds since the previous call. It then moves that
	 * reference to now, so each call reports the gap since the last one.
	 */
	public static String GetTimeStamp() {
		Date now = new Date();
		long delt = now.getTime() - mLastMsgTime.getTime();
		mLastMsgTime = now;
		return "[" + mLogTimeFormat.format(now) + String.format(" %5d]", delt);
	}

	private static SimpleDateFormat mFilenameTimeFormat = new SimpleDateFormat(
			"yyyyMMdd_HH-mm-ss-SSS", Locale.US);

	public static String GetTimeFilename() {
		return mFilenameTimeFormat.format(new Date());
	}

	public static String GetTime(String fmt) {
		SimpleDateFormat timeFormat = new SimpleDateFormat(fmt, Locale.US);
		return timeFormat.format(new Date());
	}

	private static long startTime = 0L;

	/**
	 * Sets the start point IsTimeout measures from; until it is called, the start is 0.
	 */
	public static void TimeoutClear() {
		startTime = Calendar.getInstance().getTimeInMillis();
	}

	/**
	 * Returns true only when strictly more than ms milliseconds have passed since TimeoutClear.
	 */
	public static boolean IsTimeout(int ms) {
		long endTime = Calendar.getInstance().getTimeInMillis();
		if (endTime - startTime > ms)
			return true;
		else
			return false;
	}

	public static long GetTime(){
		return Calendar.getInstance().getTimeInMillis();
	}

}
