package com.fenvoto.di.json;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Fills beans from JSON text: each field takes the member of the same name. A JSON object fills a
 * bean field, an array a List field, anything else is set as is (a String field gets its text).
 */
public class JSONDeserializer {

	private static final JSONDeserializer instance = new JSONDeserializer();

	public static JSONDeserializer getInstance() {
		return instance;
	}

	public <T> T deserialize(Class<T> type, String json) throws Exception {
		return fill(type, new JSONObject(json));
	}

	private <T> T fill(Class<T> type, JSONObject json) throws Exception {
		// Needs a no-argument constructor; a bean without one makes deserialize throw.
		T bean = type.getDeclaredConstructor().newInstance();
		for (Field field : type.getDeclaredFields()) {
			// Static fields, and fields with no member of the same name, keep whatever the
			// constructor set.
			if (!Modifier.isStatic(field.getModifiers()) && json.has(field.getName())) {
				field.setAccessible(true);
				field.set(bean, convert(json.get(field.getName()), field.getGenericType()));
			}
		}
		return bean;
	}

	private Object convert(Object value, Type type) throws Exception {
		// JSON null sets the field to null, which Field.set refuses for a primitive field.
		if (value == JSONObject.NULL) {
			return null;
		}
		// Any parameterized field type is read as a List of its first type argument, so its value
		// must be a JSON array.
		if (type instanceof ParameterizedType) {
			JSONArray array = (JSONArray) value;
			Type itemType = ((ParameterizedType) type).getActualTypeArguments()[0];
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < array.length(); i++) {
				list.add(convert(array.get(i), itemType));
			}
			return list;
		}
		if (value instanceof JSONObject) {
			return fill((Class<?>) type, (JSONObject) value);
		}
		return type == String.class ? value.toString() : value;
	}
}
