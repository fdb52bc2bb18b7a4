/*
 * Drives the reload rules of the two abstract loaders through subclasses that serve fixed maps and
 * record what they are asked to do. Each map holds a LAST_TIME date and optionally a COUNT; the
 * assertions pin down which source wins in each case.
 */
package com.zalrevex.cloud.base.load;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Reload decisions of AbstractCloudLoad and AbstractCacheLoad. */
public class LoadRulesTest {

	/**
	 * A null count leaves COUNT out, to model a source that gives a time but no row count.
	 */
	static Map<String, Object> map(long time, Long count) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("LAST_TIME", new Date(time));
		if (count != null) {
			map.put("COUNT", count);
		}
		return map;
	}

	/**
	 * Both load methods store their map as the cache, so the next isLoadLogic compares against
	 * what was loaded last; calls records the order of the steps.
	 */
	static class CloudLoad extends AbstractCloudLoad {
		Map<String, Object> cache, local, cloud;
		List<String> calls = new ArrayList<String>();

		public Map<String, Object> getMapFromCloud() { return cloud; }
		public Map<String, Object> getMapFromCache() { return cache; }
		public Map<String, Object> getMapFromLocal() { return local; }
		public void saveToLocal(Map<String, Object> map) { calls.add("save"); local = map; }
		public String loadFromCloud(Map<String, Object> map) { calls.add("cloud"); cache = map; return ""; }
		public String loadFromLocal(Map<String, Object> map) { calls.add("local"); cache = map; return ""; }
	}

	/**
	 * load counts its calls and makes the loaded map the cache.
	 */
	static class CacheLoad extends AbstractCacheLoad {
		Map<String, Object> cache, db;
		int loads;

		public Map<String, Object> getMapFromDb() { return db; }
		public Map<String, Object> getMapFromCache() { return cache; }
		public String load(Map<String, Object> map) { loads++; cache = map; return "size=" + map.get("COUNT"); }
	}

	@Test
	public void cloudLoadReloadRules() {
		CloudLoad load = new CloudLoad();
		load.local = map(1000, 2L);
		load.cloud = map(1000, 2L);
		// With an empty cache and equal local and cloud maps, local is loaded and nothing is
		// fetched or saved.
		load.isLoadLogic("empty cache");
		assertEquals("[local]", load.calls.toString());

		// Same time, but COUNT 1 against the cached 2: a change, even downward, loads from the
		// cloud and saves locally.
		load.cloud = map(1000, 1L);
		load.isLoadLogic("cloud rollback");
		assertEquals("[local, cloud, save]", load.calls.toString());

		// A later time with no COUNT causes no reload, so a cloud map lacking COUNT is never
		// taken.
		load.cloud = map(5000, null);
		load.isLoadLogic("cloud without count");
		assertEquals("[local, cloud, save]", load.calls.toString());
	}

	@Test
	public void cloudLoadInitFallsToCloudOnZeroCount() {
		CloudLoad load = new CloudLoad();
		load.local = map(1000, 2L);
		load.init("local ok");
		assertEquals("[local]", load.calls.toString());

		load = new CloudLoad();
		// A local COUNT of 0 counts as empty, so init falls through to the cloud and saves the
		// cloud map locally.
		load.local = map(1000, 0L);
		load.cloud = map(2000, 3L);
		load.init("local empty");
		assertEquals("[local, cloud, save]", load.calls.toString());
		assertEquals(load.cloud, load.local);
	}

	@Test
	public void cacheLoadReloadRules() {
		CacheLoad load = new CacheLoad();
		// The first call with an empty cache loads even a zero count.
		load.db = map(1000, 0L);
		load.isLoadLogic("empty cache");
		assertEquals(1, load.loads);

		// A new time with COUNT still 0 does not reload.
		load.db = map(2000, 0L);
		load.isLoadLogic("new time, no rows");
		assertEquals(1, load.loads);

		// COUNT 4 against the cached 0 reloads.
		load.db = map(2000, 4L);
		load.isLoadLogic("count changed");
		assertEquals(2, load.loads);

		load.isLoadLogic("unchanged");
		assertEquals(2, load.loads);

		// COUNT 0 with no LAST_TIME reloads, so an emptied table replaces the cached rows.
		load.db = new HashMap<String, Object>();
		load.db.put("COUNT", 0L);
		load.isLoadLogic("table emptied, no last time");
		assertEquals(3, load.loads);
	}
}
