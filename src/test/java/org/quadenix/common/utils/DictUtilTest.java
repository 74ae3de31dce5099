/*
 * Tests dictionary lookups through DictUtil, once served by the REST server on port 8090 and once
 * served from the DICT cache. The cache test writes the keys DictUtil reads: a fixed prefix plus
 * the MD5 of the query parameter, or a uuid for entries by id.
 */
package org.quadenix.common.utils;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.quadenix.test.WebApp;

import com.css.apps.base.dict.model.SDict;

import api.Mem;

/** Dictionary entries from the DICT cache, else from the REST service (the stand-in). */
public class DictUtilTest {
	/**
	 * Key prefixes for the DICT cache. ENTRY and CHILD_IDS get the MD5 of the query parameter
	 * appended, while ENTRY_BY_ID gets a plain uuid.
	 */
	static final String ENTRY = "global_dict_memcache:/hibernate_dict.cfg.xml:page:from sdict a where a.uuid=:uuid";
	static final String ENTRY_BY_ID = "global_dict_memcache:/hibernate_dict.cfg.xml:com.css.apps.base.dict.model.sdict:";
	static final String CHILD_IDS = "global_dict_memcache:/hibernate_dict.cfg.xml:page:select a.uuid from sdict a where a.parentid=:parentid order by a.ordernum";

	static List<String> names(List<SDict> dicts) {
		return dicts.stream().map(SDict::getName).collect(Collectors.toList());
	}

	static SDict dict(String uuid, String name) {
		SDict dict = new SDict();
		dict.setUuid(uuid);
		dict.setName(name);
		return dict;
	}

	@Test
	public void fromRestService() throws Exception {
		// Starts the server on 8090, or reuses one that is already bound.
		WebApp.startStandIn();
		assertEquals("Hills", DictUtil.queryDictByTableCode("area", "hills").getName());
		assertEquals(Arrays.asList("South", "North"), names(DictUtil.queryDictListByTable("area")));
		assertEquals(Arrays.asList("Male", "Female"), names(DictUtil.queryDictListByTable("sex")));
		assertEquals(Arrays.asList("Hills", "Harbour"), names(DictUtil.getDictsByDictCode("south", "area")));
	}

	@Test
	public void fromCache() {
		// Table "colour" finds its top-level ids under MD5("d_root" + "colour"). The code "warm"
		// in table "colour" uses MD5("colourwarm") for both its entry and its children.
		String tableTop = CHILD_IDS + Md5Util.MD5Encode("d_rootcolour");
		String children = CHILD_IDS + Md5Util.MD5Encode("colourwarm");
		String entry = ENTRY + Md5Util.MD5Encode("colourwarm");
		try {
			Mem.DICT.set(entry, new ArrayList<>(Arrays.asList(dict("c1", "Warm"))));
			Mem.DICT.set(ENTRY_BY_ID + "c1", dict("c1", "Warm"));
			Mem.DICT.set(ENTRY_BY_ID + "c2", dict("c2", "Red"));
			Mem.DICT.set(ENTRY_BY_ID + "c3", dict("c3", "Amber"));
			Mem.DICT.set(tableTop, new ArrayList<>(Arrays.asList("c1")));
			// Children are listed c3 then c2, and the expected names Amber, Red follow this stored
			// order, not the uuids.
			Mem.DICT.set(children, new ArrayList<>(Arrays.asList("c3", "c2")));

			assertEquals("Warm", DictUtil.queryDictByTableCode("colour", "warm").getName());
			assertEquals(Arrays.asList("Warm"), names(DictUtil.queryDictListByTable("colour")));
			assertEquals(Arrays.asList("Amber", "Red"), names(DictUtil.getDictsByDictCode("warm", "colour")));
		} finally {
			// The finally block deletes all six keys, so this data never outlives the test.
			for (String key : Arrays.asList(entry, tableTop, children, ENTRY_BY_ID + "c1", ENTRY_BY_ID + "c2", ENTRY_BY_ID + "c3")) {
				Mem.DICT.delete(key);
			}
		}
	}
}
