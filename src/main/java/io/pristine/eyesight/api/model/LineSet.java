/*
 * Groups the strokes drawn on one image, keyed by the image's file name, and converts the group to
 * and from JSON under image_id and lines.
 */
package io.pristine.eyesight.api.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LineSet {
	public String imageId;
	public Line[] lines;

	public LineSet(JSONObject json) throws JSONException {
		imageId = json.getString("image_id");
		JSONArray jsonLines = json.getJSONArray("lines");
		lines = new Line[jsonLines.length()];
		for (int i = 0; i < jsonLines.length(); i++) {
			JSONObject line = jsonLines.getJSONObject(i);
			lines[i] = new Line(line);
		}
	}

	public LineSet(Snapshot img, Line[] lines) {
		imageId = img.getFileName();
		this.lines = lines;
	}

	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("image_id", imageId);
		JSONArray linesJson = new JSONArray();
		// A line whose toJson throws is silently dropped, so the output can hold fewer entries
		// than the array.
		for (Line l : lines) {
			JSONObject ln = null;
			try {
				ln = l.toJson();
			} catch (Exception e) {
				ln = null;
			}
			if (ln != null) {
				linesJson.put(ln);
			}
		}
		json.put("lines", linesJson);
		return json;
	}
}
