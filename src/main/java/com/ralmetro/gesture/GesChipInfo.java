package com.ralmetro.gesture;

import java.util.Locale;

//java class based on native expression.
//do not change member name if not necessary.
public class GesChipInfo {
	public String pid; //product number
	public String vid; //version number
	public int drivers; //num of driver channel
	public int sensors; //num of sensor channel
	public int resolutionX; ///> application layout resolution X
	public int resolutionY; ///> application layout resolution Y
	public float distance; ///> max deviation of corresponding points

	/**
	 * Fields default to zero and "0000", but distance starts at 10.0, so a chip never filled in
	 * still has a nonzero point tolerance.
	 */
	public GesChipInfo() {
		pid = "0000";
		vid = "0000";
		drivers = 0;
		sensors = 0;
		resolutionX = 0;
		resolutionY = 0;
		distance = 10.0f;
	}

	@Override
	public String toString() {
		// Locale.US keeps '.' as the decimal separator for distance whatever the device locale is.
		return String.format(Locale.US,
				"pid=%s,vid=%s,drivers=%d,sensors=%d,resolution_x=%d,resolution_y=%d,distance=%f",
				pid, vid, drivers, sensors, resolutionX, resolutionY, distance);
	}
}
