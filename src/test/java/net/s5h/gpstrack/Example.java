/*
 * Drives one activity through the store's whole cycle and prints each stage: start it, record two
 * points, list the queue, mark the points sent, delete them, attach a remote id and token, store a
 * login, then close it.
 */
package net.s5h.gpstrack;

import android.location.Location;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

//
// example: uses the store as the app would; Robolectric only hands in the Context
// run with: mvn -q test -Dtest=Example
//
@RunWith(RobolectricTestRunner.class)
public class Example
{
	@Test
	public void run()
	{
		DatabaseActivity store = new DatabaseActivity(RuntimeEnvironment.getApplication());
		int activity = store.insert_activity();
		System.out.println("started activity " + activity + ", newest is " + store.get_highest_activity());
		ArrayList<Integer> rows = new ArrayList<Integer>();
		// Loop 0 gives 52.52, 13.40 at 34 m; loop 1 gives 52.521, 13.401 at 35 m.
		for (int i = 0; i < 2; i++)
		{
			LocationTimeData ltd = new LocationTimeData();
			ltd.loc = new Location("gps");
			ltd.loc.setLatitude(52.52 + i / 1000.0);
			ltd.loc.setLongitude(13.40 + i / 1000.0);
			ltd.loc.setAltitude(34 + i);
			ltd.date = System.currentTimeMillis();
			rows.add(store.insert_geo(ltd, activity));
		}
		System.out.println("recorded points in rows " + rows);
		System.out.println("activities waiting: " + store.get_waiting_activities());
		// get_all_waiting returns an untyped list, so each element is cast back.
		for (Object o : store.get_all_waiting(activity))
		{
			LocationTimeData ltd = (LocationTimeData) o;
			System.out.println("  row " + ltd.db_row + ": " + ltd.lat + ", " + ltd.lng + ", " + ltd.elevation + " m at " + ltd.date);
		}
		// The row numbers returned by insert_geo are used both to mark the points sent and then to
		// delete them.
		store.update_sent_by_id(rows, 1);
		System.out.println("marked sent: waiting " + store.number_of_waiting_items() + ", stored " + store.number_of_db_items());
		store.delete_sent_by_id(rows);
		System.out.println("deleted: stored " + store.number_of_db_items());
		store.update_remote_id(activity, 1234);
		store.update_token(activity, "upload-token");
		System.out.println("remote id " + store.get_remote_id(activity) + ", token " + store.get_token(activity));
		store.set_username("walker");
		store.set_password("secret");
		System.out.println("login " + store.get_username() + " / " + store.get_password());
		store.close_activity(activity);
		System.out.println("activity " + activity + " closed: " + store.is_activity_closed(activity));
	}
}
