/*
 * One drawn stroke on a snapshot image, convertible to and from JSON. The first constructor wraps
 * a live StrokePath and takes the snapshot's file name as oid. The second rebuilds a StrokePath
 * from a flat x,y array and a hex color. toJson writes the color without '#' and the mapped points
 * in the same flat layout.
 */
package io.pristine.eyesight.api.model;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import io.pristine.eyesight.api.presentation.StrokePath;

public class Line {
	public final String oid;
	public final String color;
	public final StrokePath stroke;
	public Rect bounds;

	public Line(Snapshot img, StrokePath path) {
		oid = img.getFileName();
		// Masks off alpha, so 0xFF3366CC becomes "#3366CC".
		color = String.format("#%06X", (0xFFFFFF & path.getPaint().getColor()));
		stroke = path;
		bounds = path.getBounds();
	}

	public Line(JSONObject json) throws JSONException {
		this.oid = json.getString("oid");
		String colorStr = json.getString("color");
		// Accepts the color with or without a leading '#'.
		this.color = colorStr.charAt(0) == '#' ? colorStr : '#' + colorStr;
		Paint p = new Paint(StrokePath.defaultPaint);
		p.setColor(Color.parseColor(this.color));
		JSONArray pointGrid = json.getJSONArray("points");

		stroke = new StrokePath(p, new Matrix());
		// Reads x,y pairs, and an odd trailing value is dropped. The first pair starts the stroke
		// and later pairs extend it. bounds keeps the last rectangle returned, and it stays null
		// for an empty array.
		for (int point = 0; point + 1 < pointGrid.length(); point+=2) {
			float x = (float)pointGrid.getDouble(point);
			float y = (float)pointGrid.getDouble(point + 1);
			if (point == 0) {
				bounds = stroke.startStroke(x, y);
			} else {
				bounds = stroke.extendStroke(x, y);
			}
		}
	}

	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("oid", oid);
		json.put("color", String.format("#%06X", (0xFFFFFF & stroke.getPaint().getColor())).substring(1));
		JSONArray pointGrid = new JSONArray();
		float[] points = stroke.getMappedPoints();
		for (float point : points) {
			pointGrid.put(point);
		}
		json.put("points", pointGrid);
		return json;
	}
}
