/*
 * Holds a gesture as an ordered list of strokes, each a list of points, and prints it as text.
 * Strokes added or copied in are rebuilt through the GesStroke copy constructor.
 */
package com.ralmetro.gesture;

import java.util.ArrayList;

public class GesPattern extends ArrayList<GesStroke> {
	private static final long serialVersionUID = 1L;

	public GesPattern() {
	}

	/**
	 * Builds a new stroke for each stroke of p, so later edits to p's stroke lists do not show
	 * here.
	 */
	public GesPattern(GesPattern p) {
		for (int i = 0; i < p.size(); ++i)
			add(new GesStroke(p.get(i)));
	}

	public void addStroke() {
		add(new GesStroke());
	}

	public void addStroke(GesStroke s) {
		add(new GesStroke(s));
	}

	/**
	 * Sums the point counts of all strokes: strokes of 3 and 5 points give 8, and an empty pattern
	 * gives 0.
	 */
	public int getTotalPoint() {
		int totalPoint = 0;
		for (int i = 0; i < size(); ++i) {
			totalPoint += get(i).size();
		}
		return totalPoint;
	}

	public int getStrokeCount() {
		return this.size();
	}

	public GesStroke getStroke(int i) {
		return get(i);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		int strokeCount = getStrokeCount();
		sb.append("Pattern: stroke=" + strokeCount + ", points=" + getTotalPoint());
		for (int s = 0; s < strokeCount; ++s) {
			GesStroke stk = getStroke(s);
			int size = stk.size();
			// Each stroke gets its own line after the header, separated by CRLF.
			sb.append("\r\n");
			sb.append("stroke" + s + ": size=" + size + ", points=");
			for (int p = 0; p < size; ++p) {
				sb.append(" (");
				sb.append(stk.get(p).x);
				sb.append(",");
				sb.append(stk.get(p).y);
				sb.append(")");
			}
		}

		return sb.toString();
	}
}
