/*
 * Tests SlwJson building, typed reads, and conversion between Java objects and JSON text.
 */
package org.quadenix.common.utils;

import static org.junit.Assert.*;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The JSON helpers. */
public class SlwJsonTest {

	static class Account {
		String name = "ann";
		String password = "secret";
		int age = 30;
	}

	@Test
	public void putAndGet() {
		// "{\"x\":1}" becomes a nested object while "plain {" stays text; true reads back as the
		// string "true".
		SlwJson json = new SlwJson().put("inner", "{\"x\":1}").put("text", "plain {").put("n", 7).put("ok", true);
		assertEquals(1, ((SlwJson) json.get("inner")).getInt("x"));
		assertEquals("plain {", json.getString("text"));
		assertEquals(7L, json.getLong("n"));
		assertEquals("true", json.get("ok"));
		// A plain object is stored as a nested SlwJson of its fields.
		assertEquals(new Account().name, ((SlwJson) new SlwJson().put("acc", (Object) new Account()).get("acc")).getString("name"));

		SlwJsonArray array = new SlwJsonArray();
		array.add(SlwJson.parseObject("{\"a\":\"<b>\"}"));
		// The "<b>" text is written without HTML escaping.
		assertEquals("[{\"a\":\"<b>\"}]", array.toString());
	}

	@Test
	public void toJsonAndBack() {
		// Fields named in the map are left out. The rest keep their declared order, name then age.
		String json = SlwJson.toJSON(new Account(), Collections.singletonMap("password", ""));
		assertEquals("{\"name\":\"ann\",\"age\":30}", json);
		assertEquals("ann", ((Account) SlwJson.toObject(json, Account.class)).name);

		List<Account> list = SlwJson.toList("[{\"name\":\"a\"},{\"name\":\"b\"}]", Account.class);
		assertEquals("b", list.get(1).name);
		// Each value of the JSON object is bound to Account; fields missing from the JSON keep
		// their defaults.
		Map<String, Account> map = SlwJson.toMap("{\"k\":{\"age\":5}}", Account.class);
		assertEquals(5, map.get("k").age);
	}
}
