/*
 * Stores the app's settings as name/value text rows in one SQLite table and serves them from an
 * in-memory map that every getter reads. A single shared instance is created by
 * getConfigData(Context). Its constructor opens the database, loads every row into the map with
 * getAll, then adds two usage counters that exist only in memory. Each set call appends a new row
 * and updates the map, and getAll's ordering lets the newest row for a name win on the next load.
 * The nested helper creates the table with default rows the first time the database is opened, and
 * again on reset.
 */
package org.syrovia.batch;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Environment;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class ConfigData {

    private static final String DATABASE_NAME = "ryresize.db";
    /**
     * Folders under the external storage root that onCreate joins into the default "source" value.
     */
    public static String[] photo_dirs = new String[]{ "/Camera360", "/CameraZOOM", "/Pictures", "/Pictures/HDR", "/DCIM/Camera" };
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME = "config";    
    private SQLiteDatabase db;
    /**
     * Static, and replaced by each constructor call; resetConfig calls reset on whichever helper
     * was made last.
     */
    private static OpenHelper openHelper;
    /**
     * Compiled once against db and reused by every set call. Each bind replaces the previous
     * values, and each execution adds a row rather than updating one, so a name can collect many
     * rows.
     */
    private SQLiteStatement insertStmt;
    private static final String INSERT = "insert into " + TABLE_NAME + "(name, value) values (?, ?)";
    /**
     * Every getter reads only this map, never the table. set writes to both, while the rotate and
     * adjust_color counters live only here.
     */
    private Map<String, String> properties;

    private static ConfigData configData;
    
    /**
     * Creates the instance on the first call only; later calls return it and ignore their context.
     */
    public static ConfigData getConfigData(Context context) {
    	if (configData == null) {
    		configData = new ConfigData(context);
    	}
    	return configData;
    }

    /**
     * Returns null until the Context overload has run at least once in this process.
     */
    public static ConfigData getConfigData() {        
    	return configData;
    }
        
	/**
	 * The order matters: the insert statement needs db, and getAll fills the map before the
	 * counters are added. Adding the counters last overrides any stored rows of those names, so
	 * each new instance starts with two uses of each.
	 */
	public ConfigData(Context context) {
		
		openHelper = new OpenHelper(context);

		try {
	        db = openHelper.getWritableDatabase();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
        this.insertStmt = this.db.compileStatement(INSERT);
        this.properties = getAll();

        // remaining rotate and color adjustment uses
        properties.put("adjust_color", "2");
        properties.put("rotate", "2");
	}

	public void resetConfig() {
        // Drops the table and recreates it with the default rows, then reloads the in-memory map.
        // The editor's remaining uses live only in the map, so they are carried over.
        openHelper.reset(this.db);
        // Runs after the table is rebuilt, so the map holds only the default rows, and names
        // outside them, such as hidden or share, read as null afterwards.
        Map<String, String> defaults = getAll();
        defaults.put("adjust_color", properties.get("adjust_color"));
        defaults.put("rotate", properties.get("rotate"));
        this.properties = defaults;
	}
    /**
     * Writes to the map first, then inserts. It returns the new row id, or -1 when executeInsert
     * fails, in which case the map still holds the value.
     */
    public long set(String name, String value) {
            this.insertStmt.bindString(1, name);
            this.insertStmt.bindString(2, value);
            properties.put(name, value);

            return this.insertStmt.executeInsert();
    }

    public boolean getReadSubfolders() {
    	// When the flag is absent, "0" is stored first so the comparison below has a value.
    	if (get("readSubfolders") == null)
    		setReadSubfolders(false);
    	
		return get("readSubfolders").equals("1");
	}
	
	public void setReadSubfolders(boolean readSubfolders) {
		set("readSubfolders", (readSubfolders ? "1" : "0"));
	}

	public boolean getCrop() {
		// "crop" is one of the default rows, so this reads "1" until setCrop changes it.
		return get("crop").equals("1");
	}

	public void setCrop(boolean crop) {
		set("crop", (crop ? "1" : "0"));
	}

	/**
	 * Spends one use on each call and reports whether that use was available. Starting from "2":
	 * the first call stores 1 and returns true, the second stores 0 and returns true, and the
	 * third stores -1 and returns false.
	 */
	public boolean canRotate() {
		int rotate = Integer.parseInt(properties.get("rotate"));
		properties.put("rotate", new Integer(--rotate).toString());
		return rotate >= 0;
	}

	/**
	 * Same countdown as canRotate, applied to the adjust_color counter; the local is named rotate
	 * here too.
	 */
	public boolean canAdjustColor() {
		int rotate = Integer.parseInt(properties.get("adjust_color"));
		properties.put("adjust_color", new Integer(--rotate).toString());
		return rotate >= 0;
	}

	/**
	 * Values shorter than two characters fall back to 1000. For example, "800" gives 800, while
	 * "5" or an absent value gives 1000.
	 */
	public int getSize() {
        String s = get("size");
        if (s == null || s.length() < 2)
            return 1000;
        else
            return Integer.parseInt(s);
	}
	
	public void setSize(Integer size) {
		set("size", size.toString());
	}

	/**
	 * The "\\Q" regex prefix quotes the pipe so it splits on a literal "|", and empty pieces are
	 * dropped: "|a||b" gives [a, b].
	 */
	public String[] getHidden() {
        String h = get("hidden");
        if (h == null || h.length() == 0)
            return new String[] {};
    	String[] parts = get("hidden").split("\\Q|");
    	ArrayList<String> res = new ArrayList<String>();
    	for (String p : parts)
    		if (p.length() > 0)
    			res.add(p);
    	return res.toArray(new String[] {});
	}

	/**
	 * Drops repeats and keeps the first occurrence order: [a, b, a] is stored as "a|b", and an
	 * empty array is stored as "".
	 */
	public void setHidden(String[] hidden) {
		List<String> res = new ArrayList<String>();
		for (String v : hidden)
			if (!res.contains(v))
				res.add(v);
		set("hidden", OpenHelper.join(res.toArray(new String[] {}), "|"));
	}

	public String[] getSources() {
		// "source" is written as a default row, so it is present from the first run; it is split
		// and filtered as in getHidden.
		String[] parts = get("source").split("\\Q|");
    	ArrayList<String> res = new ArrayList<String>();
    	for (String p : parts)
    		if (p.length() > 0)
    			res.add(p);
		return res.toArray(new String[] {});
	}

	/**
	 * Removing duplicates here is what ConfigInput relies on when it replaces, appends or removes
	 * a path.
	 */
	public void setSources(String[] sources) {
		List<String> res = new ArrayList<String>();
		for (String v : sources)
			if (!res.contains(v))
				res.add(v);

		set("source", OpenHelper.join(res.toArray(new String[] {}), "|"));
	}

	public String getMoveDestination() {
		return get("moveDestination");
	}
	
	public void setMoveDestination(String dest) {
		set("moveDestination", dest);
	}

	public String getDestination() {
		return get("destination");
	}
	
	public void setDestination(String dest) {
		set("destination", dest);
	}

	/**
	 * Reads only the map, and returns null for names that have never been set.
	 */
	public String get(String name) {
		return properties.get(name);
	}

	public boolean isAlbumSelectHelpShown() {
        // Written as "1".equals(...) so that an absent flag reads as false instead of failing.
        return "1".equals(get("albumSelectHelpShown"));
    }
	
	public void setAlbumSelectHelpShown() {
		set("albumSelectHelpShown", "1");
    }
	
	public boolean isAlbumFilterHelpShown() {
        return "1".equals(get("albumFilterHelpShown"));
    }

	public void setAlbumFilterHelpShown() {
        set("albumFilterHelpShown", "1");
    }
	
	public boolean isImageEditHelpShown() {
        return "1".equals(get("imageEditHelpShown"));
    }

	public void setImageEditHelpShown() {
        set("imageEditHelpShown", "1");
    }
	
	public boolean isImageSelectHelpShown() {
        return "1".equals(get("imageSelectHelpShown"));
    }

	public void setImageSelectHelpShown() {
        set("imageSelectHelpShown", "1");
    }
	
	public boolean isFirstTime() {
		// "firstTime" is a default row with value "1", and setFirstTimeFalse changes it to "0".
		return get("firstTime").equals("1");
	}

	public void setFirstTimeFalse() {
		set("firstTime", "0");
	}

	public boolean isFirstTimeOutput() {
	    return get("firstTimeOutput").equals("1");
	}

	public void setFirstTimeOutputFalse() {
		set("firstTimeOutput", "0");
	}
	
	/**
	 * Accepts one to three characters and defaults to 95 otherwise: "100" gives 100, while "" or
	 * "1000" gives 95.
	 */
	public int getJpegQuality() {
        String s = get("jpegQ");
        if (s == null || s.length() == 0 || s.length() > 3)
            return 95;
        else
            return Integer.parseInt(s);
	}
	
	public void setJpegQuality(Integer jpegq) {
		set("jpegQ", jpegq.toString());
	}
	
	public boolean getDeleteOriginals() {
		// An absent value reads as false.
		return "1".equals(properties.get("postDel"));
	}
	
	public void setDeleteOriginals(boolean delete) {
		set("postDel", (delete ? "1" : "0"));
	}
	
	public String[] getShare() {
		// Unlike getHidden, empty pieces are kept, so "a||b" gives [a, "", b]. Nothing set gives none.
		String s = get("share");
		return s == null ? new String[] {} : s.split("\\Q|");
	}
	
	public void setShare(String[] share) {
		set("share", OpenHelper.join(share, "|"));
	}
	
	public void setDoShare(boolean doShare) {
		set("doShare", (doShare ? "1" : "0"));
	}

	public boolean getDoShare() {
		return "1".equals(properties.get("doShare"));
	}

	/**
	 * Removes every row from the table but leaves the map unchanged, so getters keep returning the
	 * old values in this instance.
	 */
	public void deleteAll() {
		db.delete(TABLE_NAME, null, null);
	}
	
	public int getWMvPosition() {
        // Only a single-character value is parsed; an absent or longer value gives position 0.
        String s = get("WMvPosition");
        if (s == null || s.length() > 1)
            return 0;
        else
            return Integer.parseInt(s);
	}
	
	public void setWMvPosition(Integer pos) {
		set("WMvPosition", pos.toString());
	}
	
	public int getWMhPosition() {
        String s = get("WMhPosition");
        if (s == null || s.length() > 1)
            return 0;
        else
            return Integer.parseInt(s);
	}
	
	public void setWMhPosition(Integer pos) {
		
		set("WMhPosition", pos.toString());
	}
	
	public int getWatermarkAlpha() {
        // Follows the same length rule and default of 95 as getJpegQuality.
        String s = get("watermarkAlpha");
        if (s == null || s.length() == 0 || s.length() > 3)
            return 95;
        else
            return Integer.parseInt(s);
	}
	
	public void setWatermarkAlpha(Integer alpha) {
		
		set("watermarkAlpha", alpha.toString());
	}
	
	public boolean getUseWatermark() {
		// When the value is absent, "0" is stored first so the comparison has a value.
		if (!properties.containsKey("UseWatermark"))
			setUseWatermark(false);

		return properties.get("UseWatermark").equals("1");
	}
	
	public void setUseWatermark(boolean UseWatermark) {
		set("UseWatermark", (UseWatermark ? "1" : "0"));
	}
	
	public int getMode() {
        // Only single digits are parsed, which covers both CLASSIC (7) and MODERN (8); any other
        // length gives 0.
        String s = get("mode");
        if (s == null || s.length() == 0 || s.length() > 1)
            return 0;
        else
            return Integer.parseInt(s);
	}
	
	public void setMode(Integer mode) {
		set("mode", mode.toString());
	}

	public String getWatermarkUri() {
		return properties.get("watermarkUri");
	}
	
	public void setWatermarkUri(String watermarkUri) {
		set("watermarkUri", watermarkUri);
	}

	public Map<String, String> getAll() {
		// Builds a fresh map on each call and closes the cursor before returning it.
		Map<String, String> res = new Hashtable<String, String>(); 

		// When a name has several rows, the one read last, the newest, wins in the map.
		Cursor c = db.query(TABLE_NAME, new String[]{"name", "value"}, null, null, null, null, "name desc, id");

        if (c != null && c.moveToFirst()) {
            do {
                res.put(c.getString(0), c.getString(1));
            } while (c.moveToNext());
        }

        if (c != null && !c.isClosed()) 
        	c.close();
        
        return res;
	}

	/**
	 * SQLiteOpenHelper calls onCreate only when the database has no schema version yet; at version
	 * 1, onUpgrade is never reached.
	 */
	private static class OpenHelper extends SQLiteOpenHelper {

        /**
         * Compiled in onCreate against the database passed to it, so insert works only after
         * onCreate has run on this helper.
         */
        private SQLiteStatement insertStmt;
        private static final String INSERT = "insert into " + TABLE_NAME + "(name, value) values (?, ?)";

        OpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        	try {
	        	// The storage root is the prefix for the default source folders and for the
	        	// default destination.
	        	String photos = Environment.getExternalStorageDirectory().toString();
	
				// Dropping first gives a fresh table both on first creation and when called from
				// reset.
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
	            db.execSQL("CREATE TABLE " + TABLE_NAME + " (id INTEGER PRIMARY KEY, name TEXT not null, value TEXT)");
	            insertStmt = db.compileStatement(INSERT);
	            // The default source value is the five photo_dirs paths, each prefixed with the
	            // storage root and joined by "|".
	            insert("source", join(new String[] { photos + photo_dirs[0],
	            									 photos + photo_dirs[1],
	            									 photos + photo_dirs[2],
	            									 photos + photo_dirs[3],
	            									 photos + photo_dirs[4]}, "|"));
	            insert("destination", photos + "/Resized");
	            insert("size", "1000");
	            insert("crop", "1");
	            insert("firstTime", "1");
	            insert("firstTimeOutput", "1");
	            insert("licensed", "0");
	            insert("jpegQ", "95");
	            // The default mode is stored as the text "8".
	            insert("mode", MODERN + "");
        	}
        	catch (Exception ex) {
        		// The exception is only printed, so a failure partway through leaves the table
        		// holding just the rows inserted before it.
        		ex.printStackTrace();
        	}
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	// nothing yet
        }

        /**
         * Drops the table, then onCreate drops it again (which does nothing) before recreating it
         * and inserting the defaults into the same database.
         */
        public void reset(SQLiteDatabase db) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
	        onCreate(db);        	
        }
        
        public long insert(String name, String value) {

            this.insertStmt.bindString(1, name);
            this.insertStmt.bindString(2, value);
            return this.insertStmt.executeInsert();
        }

    	/**
    	 * Puts the delimiter between elements only: ["a", "b"] with "|" gives "a|b", and a null or
    	 * empty array gives "".
    	 */
    	static String join(String[] s, String delimiter) {
            if (s == null || s.length == 0)
        		return "";

            StringBuilder builder = new StringBuilder();
            for(int i = 0; i < s.length; i++) {
                builder.append(s[i]);
                if (i == s.length - 1)
                    break;
                
                builder.append(delimiter);
            }
            return builder.toString();
        }        
    }

    /**
     * Mode values stored by ConfigMode through setMode; both are single digits, so getMode can
     * parse them back.
     */
    public final static int CLASSIC = 7;
    public final static int MODERN = 8;
}
