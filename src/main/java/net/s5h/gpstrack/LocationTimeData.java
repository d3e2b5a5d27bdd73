/*
 * Holds one fix: loc for inserts, string columns and row id when read.
 */
package net.s5h.gpstrack;

import android.location.Location;

//
// holds location data
//
public class LocationTimeData {
	String lat;
	String lng;
	String elevation;
	long date;
	int local_id;
	int sent;
	int db_row;
	int satellites;
	Location loc;
};
