/*
 * A stroke is an ordered list of points with a public index field. Copying a stroke and addPoint
 * both store new GesPoint objects built from the given ones.
 */
package com.ralmetro.gesture;

import java.util.ArrayList;

public class GesStroke extends ArrayList<GesPoint> {
	private static final long serialVersionUID = 1L;
	public int index = 0;

	public GesStroke() {
	}

	public GesStroke(GesStroke stroke) {
		for (int i = 0; i < stroke.size(); ++i) {
			add(new GesPoint(stroke.get(i)));
		}
	}

	public void addPoint(GesPoint p) {
		add(new GesPoint(p));
	}

	public GesPoint getPoint(int i) {
		return get(i);
	}

	@Override
	public int size() {
		return super.size();
	}
}
