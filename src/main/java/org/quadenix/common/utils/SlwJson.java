/*
 * Wraps a Gson JsonObject as a small builder and reader, plus static helpers that convert between
 * JSON text and Java objects. The overloaded put methods add values and return this, so calls can
 * be chained. The String overload stores text that parses as a JSON object or array as nested
 * structure instead of as a string. The typed getters read straight from the wrapped object, and
 * type builds a ParameterizedType so that toList and toMap can pass element types to Gson at
 * runtime.
 */
package org.quadenix.common.utils;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

public class SlwJson {
	/**
	 * The JsonObject constructor and getJsonObject share this same instance, so a change made
	 * through either one is seen by both.
	 */
	JsonObject jsonObject;

	public SlwJson() {
		jsonObject = new JsonObject();
	}

	public SlwJson(JsonObject jsonObject) {
		this.jsonObject = jsonObject;
	}

	/**
	 * Handles any value with no narrower overload; Gson turns null into JSON null.
	 */
	public SlwJson put(String key, Object value) {
		jsonObject.add(key, new Gson().toJsonTree(value));
		return this;
	}
	
	/**
	 * True only when the text parses to an object or array, so "5" or "\"x\"" give false. Parse
	 * errors and a null value are caught and also give false.
	 */
	public static boolean isJson(String value) {
		try {
			JsonParser parser = new JsonParser();
			JsonElement obj = parser.parse(value);
			if(obj instanceof JsonObject || obj instanceof JsonArray) {
				return true;
			}else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
		
	}

	/**
	 * For example "{\"a\":1}" is stored as a nested object, while "abc" is stored as a string
	 * property.
	 */
	public SlwJson put(String key, String value) {
		if(isJson(value)) {
			JsonParser parser = new JsonParser();
			JsonElement obj = parser.parse(value);
			jsonObject.add(key, obj);
		}else {
			jsonObject.addProperty(key, value);
		}
		
		return this;
	}

	public SlwJson put(String key, Number value) {
		jsonObject.addProperty(key, value);
		return this;
	}

	public SlwJson put(String key, Character value) {
		jsonObject.addProperty(key, value);
		return this;
	}

	public SlwJson put(String key, Boolean value) {
		jsonObject.addProperty(key, value);
		return this;
	}

	@Override
	public String toString() {
		return jsonObject.toString();
	}

	/**
	 * These typed getters throw NullPointerException for a missing key, because JsonObject.get
	 * returns null.
	 */
	public int getInt(String key) {
		return jsonObject.get(key).getAsInt();
	}

	public String getString(String key) {
		return jsonObject.get(key).getAsString();
	}

	/**
	 * Nested objects come back wrapped in SlwJson and primitives as strings, so 3 becomes "3".
	 * Arrays and JSON null are returned unchanged, and a missing key gives null.
	 */
	public Object get(String key) {
		JsonElement obj = jsonObject.get(key);
		if (obj instanceof JsonObject) {
			return new SlwJson((JsonObject) obj);
		} else if (obj instanceof JsonPrimitive) {
			return obj.getAsString();
		} else {
			return obj;
		}

	}

	public double getDouble(String key) {
		return jsonObject.get(key).getAsDouble();
	}

	public long getLong(String key) {
		return jsonObject.get(key).getAsLong();
	}

	/**
	 * Throws ClassCastException when the text parses to something other than an object, such as an
	 * array.
	 */
	public static SlwJson parseObject(String json) {
		JsonParser parser = new JsonParser();
		JsonObject obj = (JsonObject) parser.parse(json);
		return new SlwJson(obj);
	}

	/**
	 * HTML escaping is turned off, so characters such as < and = are written as they are instead
	 * of as unicode escapes.
	 */
	public static String toJSON(Object obj) {
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		return gson.toJson(obj);
	}

	public static String toJSON(Object obj, Gson gson) {
		return gson.toJson(obj);
	}

	/**
	 * Skips every field whose name is a key of fieldMap, at any depth; the map's values are
	 * ignored.
	 */
	public static String toJSON(Object obj, Map<String, String> fieldMap) {
		Gson gson = new GsonBuilder().disableHtmlEscaping().setExclusionStrategies(new ExclusionStrategy() {
			public boolean shouldSkipField(FieldAttributes f) {
				return fieldMap.containsKey(f.getName());
			}

			public boolean shouldSkipClass(Class<?> clazz) {
				return false;
			}
		}).create();
		return gson.toJson(obj);
	}

	/**
	 * Returns Object despite the type parameter, so callers must cast the result.
	 */
	public static <T> Object toObject(String json, Class<T> clazz) {
		Gson gson = new Gson();
		return gson.fromJson(json, clazz);
	}

	public static <T> Object toObject(JsonObject jsonObject, Class<T> clazz) {
		Gson gson = new Gson();
		return gson.fromJson(jsonObject, clazz);
	}

	public static <T> List<T> toList(String json, Class<T> clazz) {
		Gson gson = new Gson();
		return gson.fromJson(json, type(List.class, clazz));
	}

	public static <T> Map<String, T> toMap(String json, Class<T> clazz) {
		Gson gson = new Gson();
		return gson.fromJson(json, type(Map.class, String.class, clazz));
	}

	/**
	 * The owner type is null, so this suits top-level classes such as List and Map;
	 * type(List.class, String.class) stands for List<String>.
	 */
	public static Type type(final Class<?> raw, final Type... args) {
		return new ParameterizedType() {
			public Type getRawType() {
				return raw;
			}

			public Type[] getActualTypeArguments() {
				return args;
			}

			public Type getOwnerType() {
				return null;
			}
		};
	}

	public JsonObject getJsonObject() {
		return jsonObject;
	}
}
