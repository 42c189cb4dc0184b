package com.ralmetro.gesture;

//Do NOT access method of this class directly!
//Always use methods defined in RalmetroGesture instead.
class GestureJni {

	/**
	 * These are the chip type codes returned by getChipType.
	 */
	public final static int CHIP_UNKNOWN = 0;
	public final static int CHIP_GT9XX = 1;
	public final static int CHIP_GT1X = 2;

	// load native library
	static {
		try {
			System.loadLibrary("RalmetroGesture");
			LogAdapter.i("Library libRalmetroGesture.so loaded.");
		} catch (UnsatisfiedLinkError e){
			LogAdapter.e("Load library libRalmetroGesture.so failed!");
			LogAdapter.d(e.toString());
		}
	}

	public static native int getChipType();
	////native interface to register read
	public static native int i2cReadRegister(int reg, byte[] buf, int len);
	////native interface to register write
	public static native int i2cWriteRegister(int reg, byte[] buf, int len);
	////interface to gesture match
	public static native int gestureCustomMatch(short[] dataX, short[] dataY,
			int length, short[] pointX, short[] pointY, int flag);
	public static native int gestureRegularMatch(short[] dataX, short[] dataY,
			int length, int reserved);
	public static native int gestureCombine(short[] dataX, short[] dataY,
			int length, short[] dataOutX, short[] dataOutY, int reserved);
	public static native void gestureNormalize(short[]dataX, short[] dataY,
			int length);
	public static native String getVersionString();
	
	///////////////////////////////////////native interface, do not use it ///////////////////////////////////////////
	////interface to gesture enable
	public static native int enableGestureTotallyNative(boolean enable);
	/**
	 * This section is reserved for internal native control: gesture enable, reset, data fetch and
	 * erase.
	 */
	public static native int enableGesturePartlyNative(boolean enable,int type);
	public static native int resetGestureNative(int type);
	///////////////////////get gesture data//////////////////////////////
	public static native int getGestureDataNative(byte[] tag);
	/////////////////////erase gesture
	public static native int eraseGestureDataNative();
}
