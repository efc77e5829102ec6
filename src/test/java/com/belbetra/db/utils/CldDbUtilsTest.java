/*
 * Tests the object-to-table layer. CldDbUtils stores plain classes by their public fields and
 * fills in id on the first save. The tests cover insert then update, ordering, deletion, SQL words
 * as column names, a rolled-back batch, version upgrades and a refused order column.
 */
package com.belbetra.db.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.belbetra.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CldDbUtilsTest {

	/**
	 * The public no-argument constructor is there for rows read back; the two-argument one is only
	 * for the tests.
	 */
	public static class Poi {
		public long id;
		public String name;
		public double lat;
		public boolean visited;
		/**
		 * transient keeps this field out of the table, so it reads back as null.
		 */
		public transient String note;

		public Poi() {
		}

		Poi(String name, double lat) {
			this.name = name;
			this.lat = lat;
		}
	}

	public static class Visit {
		public int id;
		public String when;
	}

	@Before
	public void setUp() {
		TestApp.init();
		// Opens the library's database at version 1 before each test.
		CldDbUtils.create(1);
	}

	@Test
	public void saveUpdateFindDelete() {
		assertEquals(0, CldDbUtils.getAll(Poi.class).size());
		assertNull(CldDbUtils.getFirst(Poi.class, "lat", false));

		Poi home = new Poi("home", 22.5);
		home.note = "not stored";
		CldDbUtils.save(home);
		// The first save inserts and fills id; saving again with that id updates the row, so the
		// count stays 1.
		assertTrue(home.id > 0);
		home.visited = true;
		CldDbUtils.save(home);
		List<Poi> all = CldDbUtils.getAll(Poi.class);
		assertEquals(1, all.size());
		assertEquals("home", all.get(0).name);
		assertTrue(all.get(0).visited);
		assertNull(all.get(0).note);

		// With lats 22.5, 40 and 10 stored, true puts north first and false puts south first, so
		// true sorts descending.
		CldDbUtils.saveAll(Arrays.asList(new Poi("north", 40.0), new Poi("south", 10.0)));
		assertEquals("north", CldDbUtils.getAll(Poi.class, "lat", true).get(0).name);
		assertEquals("south", CldDbUtils.getAll(Poi.class, "lat", false).get(0).name);
		assertEquals("north", CldDbUtils.getFirst(Poi.class, "lat", true).name);

		CldDbUtils.delete(home);
		// Deleting home by its id leaves north and south.
		assertEquals(2, CldDbUtils.getAll(Poi.class).size());
		CldDbUtils.deleteAll(Poi.class);
		assertEquals(0, CldDbUtils.getAll(Poi.class).size());
	}

	@Test
	public void sqlWordsAsColumnNames() {
		Visit visit = new Visit();
		visit.when = "today";
		CldDbUtils.save(visit);
		assertTrue(visit.id > 0);
		visit.when = "later";
		CldDbUtils.save(visit);
		List<Visit> all = CldDbUtils.getAll(Visit.class, "when", false);
		assertEquals(1, all.size());
		assertEquals("later", all.get(0).when);
	}

	@Test
	public void tableMadeInRolledBackSaveIsMadeAgain() {
		// The null element makes the batch fail, so the Visit before it is rolled back and the
		// count is 0. The table made inside that transaction is gone too, so the next save has to
		// create it again.
		CldDbUtils.saveAll(Arrays.asList(new Visit(), null));
		assertEquals(0, CldDbUtils.getAll(Visit.class).size());
		CldDbUtils.save(new Visit());
		assertEquals(1, CldDbUtils.getAll(Visit.class).size());
	}

	@Test
	public void upgradeListenerOnVersionChange() throws Exception {
		Context ctx = TestApp.init();
		int[] seen = new int[2];
		DbUtils.DbUpgradeListener listener = (db, oldVersion, newVersion) -> {
			seen[0] = oldVersion;
			seen[1] = newVersion;
		};
		// A new file at version 1 calls no upgrade, and neither does reopening at the same
		// version; going to 3 reports 1 and 3.
		DbUtils.create(ctx, "upgrade.db", 1, listener);
		assertEquals(0, seen[1]);
		DbUtils.create(ctx, "upgrade.db", 1, listener);
		assertEquals(0, seen[1]);
		DbUtils.create(ctx, "upgrade.db", 3, listener);
		assertEquals(1, seen[0]);
		assertEquals(3, seen[1]);
	}

	@Test(expected = DbException.class)
	public void unknownOrderColumnIsRefused() throws Exception {
		CldDbUtils.save(new Poi("a", 1));
		// "lat; DROP" is not a known column, so building the query throws DbException.
		CldDbUtils.getDbInstance().findAll(com.belbetra.db.sqlite.Selector.from(Poi.class).orderBy("lat; DROP", false));
	}
}
