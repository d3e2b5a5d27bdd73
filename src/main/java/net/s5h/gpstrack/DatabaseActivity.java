/*
 * Keeps a local SQLite queue of GPS fixes grouped by activity, along with per-activity state
 * (remote id, token, closed flag) and a single login/password row. Most public methods open the
 * writable database from the helper, run one statement under a shared static lock, close the
 * database, and catch every exception, returning a fallback value. insert_activity creates a local
 * activity id. insert_geo queues fixes under that id with sent=0. get_waiting_activities and
 * get_all_waiting read the unsent fixes, and update_sent_by_id or delete_sent_by_id then act on
 * those rows by their id. The remaining setters record activity and login state.
 */
package net.s5h.gpstrack;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class DatabaseActivity extends SQLiteOpenHelper
{
	private static final String DATABASE_NAME = "activity.db";
	private static final String TABLE_RECORD = "activityRecord";
	private static final String TABLE_ACTIVITY = "activities";
	private static final String TABLE_USER = "user";
	private static final String KEY_ID = "id";
	private static final String ACTIVITY_ID = "activity_id";
	private static final String REMOTE_ID= "remote_id";
	private static final String SENT = "sent";
	private static final String LAT = "lat";
	private static final String LNG = "lng";
	private static final String EL = "el";
	private static final String D = "d";
	private static final String TOKEN = "token";
	private static final String ACTIVITY_CLOSED = "activity_closed";
	private static final String LOGIN = "login";
	private static final String PASSWORD = "pass";
	/**
	 * SQLiteOpenHelper calls onUpgrade when the stored version is lower than this one, and
	 * onUpgrade drops every table, so raising this number erases all queued fixes, activities and
	 * the stored login.
	 */
	private static final int DATABASE_VERSION = 4;
    /**
     * Every data method below synchronizes on this static object, so calls made through any
     * instance of this helper run one at a time.
     */
    protected static volatile Boolean db_update_lock = new Boolean(false);
	      public DatabaseActivity(Context context)
	      {
	        super(context,DATABASE_NAME,null,DATABASE_VERSION);
	      }
	      @Override
	      public void onCreate(SQLiteDatabase db)
	      {
			// SQLiteOpenHelper calls this only when it opens a database file whose version is 0,
			// that is, a newly created file.
			create_tables(db);
    }
/**
 * Each table's DDL is one string of statements joined by ";\n" and is split before running,
 * because execSQL runs one statement per call. The "if not exists" clauses let this run again on
 * an existing schema without error.
 */
public void create_tables(SQLiteDatabase db)
{
	    String CREATE_RECORD_TABLE = "CREATE TABLE if not exists " + TABLE_RECORD + " ( " +
	           KEY_ID + " integer primary key autoincrement, " +
	           ACTIVITY_ID + " integer, " +
	           SENT + " integer, " +
	           LAT + " varchar(255), " +
	           LNG + " varchar(255), " +
	           EL + " varchar(255), " +
	           D + " datetime " +
	           ");\n" +
	           "CREATE INDEX if not exists activity_activity_id on " + TABLE_RECORD + " ( " + ACTIVITY_ID+");\n" +
	           "CREATE INDEX if not exists activity_sent on        " + TABLE_RECORD + " ( " + SENT+");\n";

	// activity_closed is 0 for an open activity and set to 1 by close_activity. remote_id defaults
	// to null, but insert_activity always writes -1.
	String CREATE_ACTIVITY_TABLE = "CREATE TABLE if not exists " + TABLE_ACTIVITY + " (" + 
	ACTIVITY_ID + " integer primary key autoincrement," +
	REMOTE_ID + " integer default null, " +
	TOKEN + " varchar(255), " +
	ACTIVITY_CLOSED + " integer not null default 0 " +
	");\n" +
	"CREATE INDEX if not exists activity_remote_id on   " + TABLE_ACTIVITY + " ( " + REMOTE_ID+");\n" +
	"CREATE INDEX if not exists activities_idx on " + TABLE_ACTIVITY + " ( "+ACTIVITY_CLOSED+");\n";

	// The table has no key. The setters insert a row only when the table is empty and otherwise
	// update every row, so through them it holds at most one row.
	String CREATE_USER_TABLE = "CREATE TABLE if not exists " + TABLE_USER + " ( " +
	LOGIN + " varchar(255), " +
	PASSWORD + " varchar(255) " +
	");\n";
		try
		{
        	synchronized (DatabaseActivity.db_update_lock) {
		Log.v("create_tables","running: "+CREATE_RECORD_TABLE);
		// split drops trailing empty strings, so the record DDL yields exactly three statements:
		// the CREATE TABLE and the two CREATE INDEX lines.
		for (String sql : CREATE_RECORD_TABLE.split(";\n")) db.execSQL(sql);
		Log.v("create_tables","running: "+CREATE_ACTIVITY_TABLE);
		for (String sql : CREATE_ACTIVITY_TABLE.split(";\n")) db.execSQL(sql);
		Log.v("create tables","running: "+CREATE_USER_TABLE);
		// The user DDL is a single statement, so it is passed whole, with its trailing ";\n".
		db.execSQL(CREATE_USER_TABLE);
		}
		}
		catch(Exception e) { Log.v("create_tables","failed to create tables"); }
}
	      @Override
	      public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	      {
        		// The old and new version numbers are ignored. The three tables are always dropped
        		// and rebuilt empty.
        		synchronized (DatabaseActivity.db_update_lock) {
			db.execSQL("DROP TABLE IF EXISTS activityRecord");
			db.execSQL("DROP TABLE IF EXISTS activities");
			db.execSQL("DROP TABLE IF EXISTS user");
			onCreate(db);
			}
	      }

	//
	// will put the waiting data from the queue into the database
	// and return the new row id, or -1 on failure
	//
	public int insert_geo(LocationTimeData ltd,Integer activity_id)
	{
		// Stays -1 if the insert throws or the rowid query returns no row.
		int retval = -1;
		try
		{
        	synchronized (DatabaseActivity.db_update_lock) {
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put(ACTIVITY_ID, activity_id);
			cv.put(SENT, 0);
			// The varchar columns have text affinity, so SQLite stores these doubles as text, and
			// get_all_waiting reads them back with getString.
			cv.put(LAT,ltd.loc.getLatitude());
			cv.put(LNG, ltd.loc.getLongitude());
			cv.put(EL,ltd.loc.getAltitude());
			// The long timestamp goes into a datetime column (numeric affinity) and is read back
			// with getLong.
			cv.put(D,ltd.date);
			db.insert(TABLE_RECORD, null, cv);
		// last_insert_rowid() is per connection, so it must run on this same db before close. It
		// returns the new KEY_ID.
		String query = "SELECT last_insert_rowid();";
			Cursor cursor = db.rawQuery(query, null);			// run the query
			if(cursor.moveToFirst())
			{
				retval = cursor.getInt(0);
				Log.v("insert_geo","cursor told me autoint is " + retval);
			}
			cursor.close();
			db.close();
			}
		}
		catch(Exception e) { Log.v("databaseactivity","failed to insert"); }
		return(retval);
	}

	//
	// will set the sent flag of the given rows
	//
	public int update_sent_by_id(ArrayList<Integer> al,Integer sent)
	{
		// -1 only if an exception is thrown. After the loop it returns 0, even when no id matched
		// a row.
		int retval = -1;
		try
		{
        	synchronized (DatabaseActivity.db_update_lock) {
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put(SENT,sent);
			String args[] = new String[al.size()];
			for (int i = 0; i < al.size(); i++)
			{
				args[i] = String.valueOf(al.get(i));
			Log.v("update_sent_by_id",args[i]);
				// Runs one UPDATE per id, so n ids cost n statements. An empty list skips the loop
				// and still returns 0.
				db.update(TABLE_RECORD,cv,KEY_ID+"=?",new String[] { String.valueOf(al.get(i)) });
			}
			db.close();
			retval = 0;
			}
		}
		catch (Exception ex) { Log.v("update_sent_by_id","failed to update:"+ex.toString()); }
		return(retval);
	}

	//
	// will delete the given db ids from the queue
	//
	public int delete_sent_by_id(ArrayList<Integer> al)
	{
		int retval = -1;
		try
		{
        	synchronized (DatabaseActivity.db_update_lock) {
			SQLiteDatabase db = this.getWritableDatabase();
			String args[] = new String[al.size()];
			for (int i = 0; i < al.size(); i++)
			{
				args[i] = String.valueOf(al.get(i));
			Log.v("delete_sent_by_id",args[i]);
				// Deletes one row per id. Ids that match no row are ignored, and an empty list
				// returns 0.
				db.delete(TABLE_RECORD,KEY_ID+"=?",new String[] { String.valueOf(al.get(i)) });
			}
			db.close();
			retval = 0;
			}
		}
		catch (Exception ex) { Log.v("delete_sent_by_id","failed to delete:"+ex.toString()); }
		return(retval);
	}

	//
	// will update a remote id on an activity
	//
	public int update_remote_id(Integer activity_id,Integer remote_id)
	{
		int retval = -1;
		try
		{
        	synchronized (DatabaseActivity.db_update_lock) {
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put(REMOTE_ID,remote_id);
			// The id is concatenated into the where clause. If activity_id is null, unboxing it
			// throws, the catch handles it, and the method returns -1.
			db.update(TABLE_ACTIVITY,cv,ACTIVITY_ID+"="+Integer.toString(activity_id),null);
			db.close();
			retval = 0;
			}
		}
		catch(Exception e) { Log.v("databaseactivity","failed to update"); }
		return(retval);
	}

	//
	// will update a token on an activity
	//
	public void update_token(int activity_id,String token)
	{
		try
		{
        	synchronized (DatabaseActivity.db_update_lock) {
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put(TOKEN,token);
			// No result is returned. A failure is only logged, and an unknown id changes nothing.
			db.update(TABLE_ACTIVITY,cv,ACTIVITY_ID+"="+Integer.toString(activity_id),null);
			db.close();
			}
		}
		catch (Exception ex) { Log.v("update_token","could not run: "+ex.toString()); }
	}

	//
	// will get the token
	//
	public String get_token(int local_id)
	{
		// Returns "" when no activity has this id, and null when the row exists but its token is
		// null.
		String retval = "";
		try
		{
        	synchronized (DatabaseActivity.db_update_lock) {
			SQLiteDatabase db = this.getWritableDatabase();
			String query = "SELECT token from " + TABLE_ACTIVITY + " where " + ACTIVITY_ID+ " = ?;";
			Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(local_id)});
			if(cursor.moveToFirst()) retval = cursor.getString(0);
			cursor.close();
			db.close();
			}
		}
		catch (Exception ex) { Log.v("update_token","could not run: "+ex.toString()); }
		// The token itself is never logged, only whether it is null.
		Log.v("get_token","returning: "+(retval == null ? "null" : "****"));
		return(retval);
	}

	//
	// will get the username
	//
	public String get_username()
	{
		// Stays null when the user table is empty or the query fails.
		String retval = null;
		try
		{
        	synchronized (DatabaseActivity.db_update_lock) {
			SQLiteDatabase db = this.getWritableDatabase();
			String query = "SELECT "+LOGIN+" from " + TABLE_USER ;
			Cursor cursor = db.rawQuery(query, null);
			if(cursor.moveToFirst()) retval = cursor.getString(0);
			cursor.close();
			db.close();
			}
		}
		catch (Exception ex) { Log.v("get_username","could not run: "+ex.toString()); }
		// The login is logged in clear, unlike the token and password.
		Log.v("get_username","returning: "+retval);
		return(retval);
	}

	//
	// will get the password
	//
	public String get_password()
	{
		String retval = null;
		try
		{
        	synchronized (DatabaseActivity.db_update_lock) {
			SQLiteDatabase db = this.getWritableDatabase();
			String query = "SELECT " + PASSWORD+" from " + TABLE_USER ;
			Cursor cursor = db.rawQuery(query, null);
			if(cursor.moveToFirst()) retval = cursor.getString(0);
			cursor.close();
			db.close();
			}
		}
		catch (Exception ex) { Log.v("get_password","could not run: "+ex.toString()); }
		// The password is masked in the log.
		Log.v("get_password","returning: "+(retval == null ? "null" : "****"));
		return(retval);
	}

	/**
	 * Called only from inside the setters' synchronized block with their open db, so it neither
	 * locks nor closes. It returns 0 on error, which makes the caller insert.
	 */
	private int get_user_table_count(SQLiteDatabase db)
	{
		int retval = 0;
		try
		{
			String query = "SELECT count(*) as c from " + TABLE_USER ;
			Cursor cursor = db.rawQuery(query, null);
			if(cursor.moveToFirst()) retval = cursor.getInt(0);
			cursor.close();
		}
		catch (Exception ex) { Log.v("get_user_table_count","error: "+ex.toString()); }
		Log.v("get_user_table_count","returning "+retval);
		return(retval);
	}

	//
	// will set the username
	//
	public int set_username(String new_username)
	{
		int retval = -1;
		try
		{
        	synchronized (DatabaseActivity.db_update_lock) {
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put(LOGIN,new_username);
			int count = get_user_table_count(db);
			// A null where clause updates every row. For example, the first set_username on an
			// empty table inserts (login=x, pass=null). A later set_password then finds count 1
			// and fills pass in that same row.
			if (count > 0)	db.update(TABLE_USER,cv,null,null);
			else 		db.insert(TABLE_USER,null,cv);
			db.close();
			retval = 0;
			}
		}
		catch (Exception ex) { Log.v("set_username","failed to insert/update: "+ex.toString()); }
		return(retval);
	}

	//
	// will set the password
	//
	public int set_password(String new_password)
	{
		int retval = -1;
		try
		{
        	synchronized (DatabaseActivity.db_update_lock) {
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put(PASSWORD,new_password);
			// Same insert-or-update rule as set_username, sharing the one user row.
			int count = get_user_table_count(db);
			Log.v("set_password","count is "+count);
			if (count > 0)	db.update(TABLE_USER,cv,null,null);
			else 		db.insert(TABLE_USER,null,cv);
			db.close();
			retval = 0;
			}
		}
		catch (Exception ex) { Log.v("set_password","failed to insert/update: "+ex.toString()); }
		return(retval);
	}

	//
	// will make a new activity and return its local id
	//
	public int insert_activity()
	{
		// Stays -1 if the insert or the rowid query throws.
		int retval = -1;
		try
		{
        	synchronized (DatabaseActivity.db_update_lock) {
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues cv = new ContentValues();
			// remote_id starts at -1, the same value get_remote_id returns for an unknown
			// activity.
			cv.put(REMOTE_ID,-1);
			// The column passed as the null-column hack has no effect here, because cv is never
			// empty.
			db.insert(TABLE_ACTIVITY, REMOTE_ID, cv);
		// activity_id is an integer primary key, so it is the rowid, and this returns the new
		// local activity id.
		String query = "SELECT last_insert_rowid();";
			Cursor cursor = db.rawQuery(query, null);
			if(cursor.moveToFirst()) retval = cursor.getInt(0);
			cursor.close();
			db.close();
			}
		}
		catch(Exception e) { Log.v("insert_activity","threw a wobbly"); }
		return(retval);
	}

	//
	// will get the highest activity id
	//
	public int get_highest_activity()
	{
		int retval = -1;
		try
		{
        	synchronized (DatabaseActivity.db_update_lock) {
			SQLiteDatabase db = this.getWritableDatabase();
			// max() always returns one row, even on an empty table, so moveToFirst succeeds and
			// retval is whatever getInt reads from it.
			String query = "SELECT max( " + ACTIVITY_ID + " ) from "+TABLE_ACTIVITY+";";
			Cursor cursor = db.rawQuery(query, null);
			if(cursor.moveToFirst())
			{
				retval = cursor.getInt(0);
				Log.v("get_highest_activity","cursor told me autoint is " + retval);
			}
			cursor.close();
			db.close();
			}
		}
		catch(Exception e) { Log.v("get_highest_activity","threw a wobbly"); }
		return(retval);
	}

	//
	// will tell me if an activity is closed or not
	//
	public boolean is_activity_closed(int local_id)
	{
		// Defaults to true, so an unknown id or any error counts as closed. It turns false only
		// when a row with this id and activity_closed = 0 exists.
		boolean retval = true;
		try
		{
        	synchronized (DatabaseActivity.db_update_lock) {
			SQLiteDatabase db = this.getWritableDatabase();
			String query = "SELECT * from " + TABLE_ACTIVITY + " where " + ACTIVITY_ID + " = ? and " + ACTIVITY_CLOSED +" = 0;";
			Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(local_id)});
			if(cursor.moveToFirst())
			{
				retval = false;
				Log.v("is_activity_closed","looks like we got a value");
			}
			cursor.close();
			db.close();
			}
		}
		catch(Exception e) { Log.v("is_activity_closed","threw a wobbly"); }
		Log.v("is_activity_closed","returning "+retval);
		return(retval);
	}

	//
	// will get a list of the activities we have waiting to be sent
	//
	public ArrayList get_waiting_activities()
	{
		// The untyped list holds Integer activity ids.
		ArrayList al = new ArrayList();
		try
		{
        	synchronized (DatabaseActivity.db_update_lock) {
			SQLiteDatabase db = this.getWritableDatabase();
			// Grouping yields one row per activity that has unsent fixes. For example, rows (act
			// 1, sent 0), (act 1, sent 0), (act 2, sent 0), (act 3, sent 1) give [1, 2].
			String query = "SELECT * from "+TABLE_RECORD+" where "+SENT+" = 0 group by activity_id";
			Log.v("get_all_waiting","running select: "+query);
			Cursor cursor = db.rawQuery(query, null);	// run the query
			// On an empty result moveToFirst fails and isAfterLast is true, so the loop is skipped
			// and the list stays empty.
			cursor.moveToFirst();
			while(!cursor.isAfterLast())
			{
				int i = cursor.getInt(cursor.getColumnIndex(ACTIVITY_ID));
				al.add(i);
				Log.v("get_waiting_activities",(i+""));
				cursor.moveToNext();
			}
			cursor.close();
			db.close();
			}
		}
		catch(Exception e) { Log.v("get_all_waiting","Whoops: "+e.toString()); }
		return(al);
	}

	public int number_of_waiting_items()
	{
		int retval = 0;
		try
		{
        	synchronized (DatabaseActivity.db_update_lock) {
			SQLiteDatabase db = this.getWritableDatabase();
			// count(*) always returns exactly one row, so the loop body runs once.
			String query = "SELECT count(*) from "+TABLE_RECORD+" where "+SENT+" = 0";
			Log.v("number_of_waiting_items","running select: "+query);
			Cursor cursor = db.rawQuery(query, null);	// run the query
			cursor.moveToFirst();
			while(!cursor.isAfterLast())
			{
				retval = cursor.getInt(0);
				Log.v("get_waiting_activities",(retval+""));
				cursor.moveToNext();
			}
			cursor.close();
			db.close();
			}
		}
		catch(Exception e) { Log.v("number_of_waiting_items","Whoops: "+e.toString()); }
		return(retval);
	}

	public int number_of_db_items()
	{
		int retval = 0;
		try
		{
        	synchronized (DatabaseActivity.db_update_lock) {
			SQLiteDatabase db = this.getWritableDatabase();
			// Counts every queued fix, sent or not.
			String query = "SELECT count(*) from "+TABLE_RECORD;
			Log.v("number_of_db_items","running select: "+query);
			Cursor cursor = db.rawQuery(query, null);	// run the query
			cursor.moveToFirst();
			while(!cursor.isAfterLast())
			{
				retval = cursor.getInt(0);
				Log.v("number_of_db_items",(retval+""));
				cursor.moveToNext();
			}
			cursor.close();
			db.close();
			}
		}
		catch(Exception e) { Log.v("number_of_db_items","Whoops: "+e.toString()); }
		return(retval);
	}

	//
	// will get all the waiting items
	//
	public ArrayList get_all_waiting(int local_id)
	{
		LocationTimeData ltd;
		ArrayList al = new ArrayList();
		try
		{
        	synchronized (DatabaseActivity.db_update_lock) {
			SQLiteDatabase db = this.getWritableDatabase();
			// Only the unsent fixes of one activity are returned. loc is left unset, and db_row
			// carries KEY_ID, which is the id that update_sent_by_id and delete_sent_by_id expect.
			String query = "SELECT * from "+TABLE_RECORD+" where "+ACTIVITY_ID+" = ? and "+SENT+" = 0";
			Log.v("get_all_waiting","running select: "+query);
			Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(local_id)});	// run the query
			cursor.moveToFirst();
			while(!cursor.isAfterLast())
			{
				ltd = new LocationTimeData();
				// local_id receives the activity id, not the row id.
				ltd.local_id = cursor.getInt(cursor.getColumnIndex(ACTIVITY_ID));
				ltd.elevation = cursor.getString(cursor.getColumnIndex(EL));
				ltd.lat = cursor.getString(cursor.getColumnIndex(LAT));
				ltd.lng = cursor.getString(cursor.getColumnIndex(LNG));
				ltd.date = cursor.getLong(cursor.getColumnIndex(D));
				ltd.db_row = cursor.getInt(cursor.getColumnIndex(KEY_ID));
				al.add(ltd);
				cursor.moveToNext();
			}
			cursor.close();
			db.close();
			}
		}
		catch(Exception e) { Log.v("get_all_waiting","Whoops: "+e.toString()); }
		return(al);
	}
	public int get_remote_id(int local_activity)
	{
		// -1 covers both an unknown activity and one whose remote id was never set, because
		// insert_activity stores -1.
		int retval = -1;
		try
		{
        	synchronized (DatabaseActivity.db_update_lock) {
			SQLiteDatabase db = this.getWritableDatabase();
			String query = "SELECT " + REMOTE_ID + " from " + TABLE_ACTIVITY +" where "+ACTIVITY_ID+" = ?";
			Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(local_activity) });	// run the query
			cursor.moveToFirst();
			while(!cursor.isAfterLast())
			{
				// activity_id is unique, so at most one row is read.
				retval = cursor.getInt(cursor.getColumnIndex(REMOTE_ID));
				cursor.moveToNext();
			}
			cursor.close();
			db.close();
			}
		}
		catch(Exception e) { Log.v("get_remote_id",e.toString()); }
		return(retval);
	}
	public int close_activity(int local_activity)
	{
		int ret = -1;
		try
		{
        	synchronized (DatabaseActivity.db_update_lock) {
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put(ACTIVITY_CLOSED,1);
			// After this sets the flag to 1, is_activity_closed returns true for the activity. The
			// method returns 0 even when no row matched.
			db.update(TABLE_ACTIVITY,cv,ACTIVITY_ID+"="+Integer.toString(local_activity),null);
			db.close();
			ret = 0;
			}
		}
		catch (Exception e) { Log.v("close_activit","couldn't close "+local_activity+":"+e.toString()); }
		return(ret);

	}
}
