/*
 * Collects the JsonObjects wrapped by SlwJson values into one Gson JsonArray and prints them as
 * JSON array text.
 */
package org.quadenix.common.utils;

import com.google.gson.JsonArray;

public class SlwJsonArray {
	JsonArray jsonArray = new JsonArray();

	public void add(SlwJson obj) {
		jsonArray.add(obj.getJsonObject());
	}

	public String toString() {
		return jsonArray.toString();
	}
}
