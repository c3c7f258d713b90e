/*
 * Turns a JSON array of [x, y] pairs into a Drawing whose point list holds one Point per pair, in
 * array order. It reads back the shape that DrawingSerializer writes.
 */
package com.prirenia.doctorassistant.annotation.serialize;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.prirenia.doctorassistant.annotation.model.Drawing;
import com.prirenia.doctorassistant.annotation.model.Point;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class DrawingDeserializer implements JsonDeserializer<Drawing>
{
	@Override
	public Drawing deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
	{
		Drawing drawing = new Drawing();
		JsonArray points = json.getAsJsonArray();
		List<Point> list = new ArrayList<>();
		// For example, [[1.5,2],[3,4]] yields points (1.5,2) and (3,4), and an empty array yields
		// an empty list. Only indices 0 and 1 are read, so extra values are ignored, while a
		// non-array element or a pair with fewer than two values makes the Gson calls throw.
		for(JsonElement point : points) {
			JsonArray pointArray = point.getAsJsonArray();
			float x = pointArray.get(0).getAsFloat();
			float y = pointArray.get(1).getAsFloat();
			Point p = new Point(x, y);
			list.add(p);
		}
		drawing.setPoints(list);
		return drawing;
	}
}
