/*
 * Writes a Drawing as a JSON array of two-element [x, y] arrays, one per point in list order. For
 * example, points (1,2) and (3,4) become [[1,2],[3,4]], which DrawingDeserializer reads back.
 */
package com.prirenia.doctorassistant.annotation.serialize;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.prirenia.doctorassistant.annotation.model.Drawing;
import com.prirenia.doctorassistant.annotation.model.Point;

import java.lang.reflect.Type;

public class DrawingSerializer implements JsonSerializer<Drawing>
{
	@Override
	public JsonElement serialize(Drawing src, Type typeOfSrc, JsonSerializationContext context)
	{
		JsonArray array = new JsonArray();
		// An empty point list gives [], while a null list would throw when iterated.
		for (Point point : src.getPoints()) {
			JsonArray pointArray = new JsonArray();
			pointArray.add(new JsonPrimitive(point.getX()));
			pointArray.add(new JsonPrimitive(point.getY()));
			array.add(pointArray);
		}
		return array;
	}
}
