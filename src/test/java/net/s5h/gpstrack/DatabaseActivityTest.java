/*
 * Tests the SQLite-backed store through a Robolectric application context: table creation and
 * upgrade, activity numbering and closing, the queue of unsent points, marking points sent and
 * deleting them, the per-activity remote id and token, and the single login row. The open_store
 * method builds a new store before each test, and the numbering test expects ids to start at 1, so
 * each test relies on starting from an empty database. Points come from point(), and count() reads
 * row counts the store itself does not report. The last test checks that set_password blocks while
 * another thread holds db_update_lock.
 */
package net.s5h.gpstrack;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseActivityTest
{
	/**
	 * Replaced before every test by open_store, so no state is shared between tests through this
	 * field.
	 */
	private DatabaseActivity store;

	@Before
	public void open_store()
	{
		store = new DatabaseActivity(RuntimeEnvironment.getApplication());
	}

	/**
	 * Only loc and date are set; the lat, lng and elevation strings and the ids are left unset
	 * here, and the queue test expects the store to fill them when points are read back.
	 */
	static LocationTimeData point(double lat, double lng, double alt, long date)
	{
		LocationTimeData ltd = new LocationTimeData();
		ltd.loc = new Location("gps");
		ltd.loc.setLatitude(lat);
		ltd.loc.setLongitude(lng);
		ltd.loc.setAltitude(alt);
		ltd.date = date;
		return(ltd);
	}

	/**
	 * The table name is joined straight into the SQL, so pass only the fixed table names used
	 * below; count(*) always yields exactly one row, which makes moveToFirst and getInt(0) enough.
	 */
	private int count(String table)
	{
		SQLiteDatabase db = store.getWritableDatabase();
		Cursor cursor = db.rawQuery("SELECT count(*) from " + table, null);
		cursor.moveToFirst();
		int n = cursor.getInt(0);
		cursor.close();
		return(n);
	}

	@Test
	public void opening_creates_the_tables_and_create_tables_keeps_rows()
	{
		SQLiteDatabase db = store.getWritableDatabase();
		// Bound parameters pick out the three table names, so a count of 3 means opening the store
		// created every table.
		Cursor cursor = db.rawQuery("SELECT name from sqlite_master where type = 'table' and name in (?, ?, ?)",
			new String[] { "activityRecord", "activities", "user" });
		assertEquals(3, cursor.getCount());
		cursor.close();
		int id = store.insert_activity();
		store.insert_geo(point(1, 2, 3, 4), id);
		// Running create_tables again on a database that already has data must leave the activity
		// and its point in place.
		store.create_tables(store.getWritableDatabase());
		assertEquals(1, store.number_of_db_items());
		assertEquals(id, store.get_highest_activity());
	}

	@Test
	public void upgrade_drops_everything_and_rebuilds_empty()
	{
		int id = store.insert_activity();
		store.insert_geo(point(1, 2, 3, 4), id);
		store.set_username("walker");
		// Going from version 4 to 5 is expected to drop every table, the login row included, and
		// rebuild them empty.
		store.onUpgrade(store.getWritableDatabase(), 4, 5);
		assertEquals(0, store.number_of_db_items());
		assertEquals(0, count("activities"));
		assertNull(store.get_username());
	}

	@Test
	public void insert_activity_returns_new_open_activity_with_no_remote_id()
	{
		assertEquals(1, store.insert_activity());
		assertEquals(2, store.insert_activity());
		assertEquals(2, store.get_highest_activity());
		// A remote id of -1 marks an activity that has not been given one.
		assertEquals(-1, store.get_remote_id(2));
		assertFalse(store.is_activity_closed(2));
	}

	@Test
	public void close_activity_closes_only_that_activity_and_unknown_counts_as_closed()
	{
		int first = store.insert_activity();
		int second = store.insert_activity();
		store.close_activity(first);
		assertTrue(store.is_activity_closed(first));
		assertFalse(store.is_activity_closed(second));
		// An id with no row, such as 99, is reported as closed rather than open.
		assertTrue(store.is_activity_closed(99));
	}

	@Test
	public void insert_geo_stores_an_unsent_point_and_refuses_one_without_location()
	{
		int id = store.insert_activity();
		assertEquals(1, store.insert_geo(point(52.5, 13.25, 34.5, 1700000000000L), id));
		// A LocationTimeData with no loc is refused with -1, and nothing is stored for it.
		assertEquals(-1, store.insert_geo(new LocationTimeData(), id));
		assertEquals(1, store.number_of_db_items());
		assertEquals(1, store.number_of_waiting_items());
	}

	@Test
	public void queue_lists_waiting_activities_and_their_points()
	{
		int first = store.insert_activity();
		// The middle activity gets no points, so the waiting list holds only first and second, in
		// ascending order.
		store.insert_activity();
		int second = store.insert_activity();
		int row = store.insert_geo(point(52.5, 13.25, 34.5, 1700000000000L), first);
		store.insert_geo(point(48.0, 11.0, 500, 1700000005000L), second);
		assertEquals(Arrays.asList(first, second), store.get_waiting_activities());
		ArrayList points = store.get_all_waiting(first);
		assertEquals(1, points.size());
		LocationTimeData ltd = (LocationTimeData) points.get(0);
		// Coordinates come back as strings; 52.5, 13.25 and 34.5 have exact binary values, so
		// their text form is predictable.
		assertEquals("52.5", ltd.lat);
		assertEquals("13.25", ltd.lng);
		assertEquals("34.5", ltd.elevation);
		assertEquals(1700000000000L, ltd.date);
		assertEquals(first, ltd.local_id);
		assertEquals(row, ltd.db_row);
		assertTrue(store.get_all_waiting(99).isEmpty());
		assertEquals(2, store.number_of_waiting_items());
	}

	@Test
	public void update_sent_by_id_takes_points_out_of_the_queue_but_keeps_them()
	{
		int id = store.insert_activity();
		int a = store.insert_geo(point(1, 2, 3, 4), id);
		int b = store.insert_geo(point(5, 6, 7, 8), id);
		// Flag 1 marks row a as sent and the call returns 0; row b stays queued, and both rows
		// still count as stored.
		assertEquals(0, store.update_sent_by_id(new ArrayList<Integer>(Arrays.asList(a)), 1));
		assertEquals(1, store.number_of_waiting_items());
		assertEquals(b, ((LocationTimeData) store.get_all_waiting(id).get(0)).db_row);
		assertEquals(2, store.number_of_db_items());
	}

	@Test
	public void delete_sent_by_id_removes_only_those_points()
	{
		int id = store.insert_activity();
		int a = store.insert_geo(point(1, 2, 3, 4), id);
		int b = store.insert_geo(point(5, 6, 7, 8), id);
		store.insert_geo(point(9, 9, 9, 9), id);
		// Deleting rows a and b returns 0 and leaves only the third point.
		assertEquals(0, store.delete_sent_by_id(new ArrayList<Integer>(Arrays.asList(a, b))));
		assertEquals(1, store.number_of_db_items());
	}

	@Test
	public void remote_id_is_kept_per_activity_and_minus_one_when_unknown()
	{
		int first = store.insert_activity();
		int second = store.insert_activity();
		store.update_remote_id(first, 4711);
		assertEquals(4711, store.get_remote_id(first));
		assertEquals(-1, store.get_remote_id(second));
		assertEquals(-1, store.get_remote_id(99));
	}

	@Test
	public void token_is_kept_per_activity_and_empty_when_unknown()
	{
		int first = store.insert_activity();
		int second = store.insert_activity();
		store.update_token(first, "abc");
		store.update_token(second, "xyz");
		assertEquals("abc", store.get_token(first));
		assertEquals("xyz", store.get_token(second));
		assertEquals("", store.get_token(99));
	}

	@Test
	public void login_keeps_one_row_and_is_null_before_it_is_set()
	{
		assertNull(store.get_username());
		assertNull(store.get_password());
		// The first call to each setter creates the login row and later calls overwrite it, so the
		// user table ends with one row.
		assertEquals(0, store.set_password("first"));
		assertEquals(0, store.set_username("walker"));
		store.set_password("second");
		store.set_username("runner");
		assertEquals("runner", store.get_username());
		assertEquals("second", store.get_password());
		assertEquals(1, count("user"));
	}

	@Test
	public void set_password_waits_for_db_update_lock() throws Exception
	{
		assertNull(store.get_password()); // opens the store first: creating tables takes the lock too
		// Runs on its own thread so that this thread can hold the lock while the writer tries to
		// take it.
		Thread writer = new Thread(() -> store.set_password("secret"));
		synchronized (DatabaseActivity.db_update_lock) {
			writer.start();
			// done when the writer waits on this very monitor; without the lock it finishes instead
			int lock = System.identityHashCode(DatabaseActivity.db_update_lock);
			ThreadInfo info = null;
			// Polls the writer's thread info until it is blocked on the lock's monitor, matched by
			// identity hash; if the writer ends first the loop stops and the assertion below
			// fails.
			while (writer.isAlive() && (info == null || info.getLockInfo() == null
				|| info.getLockInfo().getIdentityHashCode() != lock))
				info = ManagementFactory.getThreadMXBean().getThreadInfo(writer.getId());
			assertTrue(writer.isAlive());
		}
		// Leaving the synchronized block frees the lock; join waits for the write to finish before
		// it is read back.
		writer.join();
		assertEquals("secret", store.get_password());
	}
}
