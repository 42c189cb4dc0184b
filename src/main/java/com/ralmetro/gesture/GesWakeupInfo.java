package com.ralmetro.gesture;

//java class based on native expression.
//do not change member name if not necessary.
public class GesWakeupInfo {
	//current wakeup gesture protocol
	public int protocol;
	//current wakeup gesture type
	public int type;
	//gesture pattern
	public GesPattern pattern;
	//0: pattern 2d length, 1: pattern 3d length, 2: pattern 2d area
	public int[] measures;

	/**
	 * Zero values here mean no valid gesture, and the pattern starts empty rather than null.
	 */
	public GesWakeupInfo(){
		protocol = 0; //invalid protocol (not Ralmetro)
		type = 0; //T00_RD_INVALID_GESTURE
		pattern = new GesPattern();
		measures = new int[3];
	}
}
