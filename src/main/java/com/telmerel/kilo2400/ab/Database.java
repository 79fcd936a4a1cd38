/*
 * Keeps ammunition records in one SQLite table behind a singleton helper, and seeds that table
 * from a bundled comma-separated resource. initialize must run before getInstance returns anything
 * but null, and Global.prefs must already be usable, because two preference strings, abDbVersion
 * and dbCreated, decide whether the table is dropped and whether onCreate builds and seeds it. The
 * add, update, delete and refresh methods copy an Ammunition's fields to and from columns named by
 * the shared constants. The query methods filter by vendor or type through bound arguments. While
 * seeding, insertDefaults stores the handle it was given in tmpDb, so getDatabase hands out that
 * handle.
 */
package com.telmerel.kilo2400.ab;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**********************************************************************
 *
 * @description: The ammunition database.
 * 
 **********************************************************************/

public class Database extends SQLiteOpenHelper {
    public static final String DATABASE = "telmerel";
    /**
     * Passed to the SQLiteOpenHelper constructor, so initialize sets it to 400 before it builds
     * the instance; a different value from the one stored in the file makes the helper call
     * onUpgrade.
     */
    private static int version;
    private static int dbInitialized;
    
    /**
     * Singleton that initialize fills once; later calls to initialize leave it unchanged.
     */
    private static Database instance = null;
    /**
     * Cached handle from getReadableDatabase; once it is set, getDatabase always returns it.
     */
    private SQLiteDatabase database;
    
    /**
     * Used by insertDefaultBullets to open the raw bullets resource, so it must be set before any
     * seeding, as initialize does.
     */
    public static Context static_context;
    /**
     * Set only by onUpgrade, so it stays false until the helper has run a version change.
     */
    public boolean upgraded = false;
    
    /**********************************************************************
     *
     * @description: A private constructor - may only be called through the
     * 				 initialize() method.
     * 
     * @param             Context       Context of database.
     **********************************************************************/
    
    private Database(Context ctx) {
        // version must hold its value already, because the helper compares it with the file's
        // stored version when the database is first opened.
        super(ctx, DATABASE, null, version);
    }
    
    /**********************************************************************
     *
     * @description: Creates the singleton database instance.
     * 
     * @param     Context        Context of database.
     **********************************************************************/
    
    public static void initialize(Context ctx_view) {
        if (instance == null) {
        	static_context = ctx_view;
        	// The version is assigned here, before the constructor below reads it.
        	version = 400;
        	
        	instance = new Database(ctx_view);
        	//Blank out the dbCreation preference when we're upgrading.
        	String t = Global.prefs.getString("abDbVersion", "");
        	// A stored abDbVersion of "684" means the table is current; any other value, including
        	// the "" returned on first run, drops the table and resets dbCreated.
        	if (t.equals("684")){
        		System.out.println("Database up to date...");
        	} else {
        		System.out.println("Upgrading database...");
        		// getDatabase opens the file here; if the file is new or its version differs, the
        		// helper's own onCreate or onUpgrade runs first.
        		instance.getDatabase().execSQL("drop table if exists " + AMMUNITION_TABLE);
        		SharedPreferences.Editor ed = Global.prefs.edit();
                ed.putString("abDbVersion", "684");
                ed.putString("dbCreated", "0");
                // apply writes to disk in the background, but the new values are readable from
                // Global.prefs at once, so the onCreate call below sees dbCreated "0".
                ed.apply();
        	}
        	// Called directly, because the helper calls onCreate only for a new file; after a
        	// drop, the table has to be recreated here.
        	instance.onCreate(instance.getDatabase());
        }
    }
    
    /**********************************************************************
     *
     * @description:         Provides access to the database instance.
     * 
     * @return                 Database              The existing database instance, 
     * 												 or null if not initialized.
     **********************************************************************/
    
    public static Database getInstance() {
        return instance;
    }
    
    /**
     * Non-null only while insertDefaults runs; it is returned only when no handle is cached yet.
     */
    private SQLiteDatabase tmpDb;
    public SQLiteDatabase getDatabase() {
        if (tmpDb != null && database == null) {
            return tmpDb;
        }
        if (database == null) {
            database = getReadableDatabase();
        }
        return database;
    }
    
    
	/**
	 * Table and column names shared by the schema in onCreate, the ContentValues keys and the
	 * query projections, so a renamed column must change only here.
	 */
	public static final String AMMUNITION_TABLE  = "ammunition";
		public static final String AMMUNITION_ROW_ID  = "id";
		public static final String AMMUNITION_ROW_NAME  = "name";
		public static final String AMMUNITION_ROW_ID01  = "id01";
		public static final String AMMUNITION_ROW_VEND  = "vend";
		public static final String AMMUNITION_ROW_TYPE  = "type";
		public static final String AMMUNITION_ROW_BRND  = "brnd";
		public static final String AMMUNITION_ROW_PNUM  = "pnum";
		public static final String AMMUNITION_ROW_DIAM  = "diam";
		public static final String AMMUNITION_ROW_LENG  = "leng";
		public static final String AMMUNITION_ROW_MASS  = "mass";
		public static final String AMMUNITION_ROW_G1BC  = "g1bc";
		public static final String AMMUNITION_ROW_G7BC  = "g7bc";
		public static final String AMMUNITION_ROW_RDWR  = "rdwr";

		
    
    /**********************************************************************
     * 
     * Ammunition Methods
     * 
     **********************************************************************/

    public long addAmmunition(Ammunition ammo) {
        ContentValues vals = new ContentValues();
        vals.put(AMMUNITION_ROW_ID01, ammo.getID01());
        vals.put(AMMUNITION_ROW_NAME, ammo.getName());
        vals.put(AMMUNITION_ROW_VEND, ammo.getVendor());
        vals.put(AMMUNITION_ROW_TYPE, ammo.getType());
        vals.put(AMMUNITION_ROW_BRND, ammo.getBrand());
        vals.put(AMMUNITION_ROW_PNUM, ammo.getPartNumber());
        vals.put(AMMUNITION_ROW_DIAM, ammo.getDiameterCm());
        vals.put(AMMUNITION_ROW_LENG, ammo.getLengthCm());
        vals.put(AMMUNITION_ROW_MASS, ammo.getMassGrains());
        vals.put(AMMUNITION_ROW_G1BC, ammo.getG1Bc());
        vals.put(AMMUNITION_ROW_G7BC, ammo.getG7Bc());
        vals.put(AMMUNITION_ROW_RDWR, ammo.getRdwr());
        
        // SQLiteDatabase.insert returns -1 when the row cannot be inserted, so the Ammunition and
        // PersistentData.newID may both receive -1.
        long id = getDatabase().insert(AMMUNITION_TABLE, null, vals);
        // The generated row id is written back so that later update, delete and refresh calls on
        // the same object reach this row.
        ammo.setID(id);

        PersistentData.newID = id;
        
        return id;
    }

    public void updateAmmunition(Ammunition ammo) {
        ContentValues vals = new ContentValues();
        vals.put(AMMUNITION_ROW_ID01, ammo.getID01());
        vals.put(AMMUNITION_ROW_NAME, ammo.getName());
        vals.put(AMMUNITION_ROW_VEND, ammo.getVendor());
        vals.put(AMMUNITION_ROW_TYPE, ammo.getType());
        vals.put(AMMUNITION_ROW_BRND, ammo.getBrand());
        vals.put(AMMUNITION_ROW_PNUM, ammo.getPartNumber());
        vals.put(AMMUNITION_ROW_DIAM, ammo.getDiameterCm());
        vals.put(AMMUNITION_ROW_LENG, ammo.getLengthCm());
        vals.put(AMMUNITION_ROW_MASS, ammo.getMassGrains());
        vals.put(AMMUNITION_ROW_G1BC, ammo.getG1Bc());
        vals.put(AMMUNITION_ROW_G7BC, ammo.getG7Bc());
        vals.put(AMMUNITION_ROW_RDWR, ammo.getRdwr());

        // The row is chosen by the object's numeric id; an id that matches no row updates nothing,
        // with no error.
        getDatabase().update(AMMUNITION_TABLE, vals, AMMUNITION_ROW_ID + "=" + ammo.getID(), null);
    }

    public void deleteAmmunition(Ammunition ammo) {
        getDatabase().delete(AMMUNITION_TABLE, AMMUNITION_ROW_ID + "=" + ammo.getID(), null);
        // -1 marks the object as no longer stored.
        ammo.setID(-1L);
    }

    public void refreshAmmunition(Ammunition ammo) {
    	Cursor c = getDatabase().query(AMMUNITION_TABLE, 
    			new String[] {	AMMUNITION_ROW_ID,
    							AMMUNITION_ROW_NAME,
    							AMMUNITION_ROW_ID01,
    							AMMUNITION_ROW_VEND,
    							AMMUNITION_ROW_TYPE,
    							AMMUNITION_ROW_BRND,
    							AMMUNITION_ROW_PNUM,
    							AMMUNITION_ROW_DIAM,
    							AMMUNITION_ROW_LENG,
    							AMMUNITION_ROW_MASS,
    							AMMUNITION_ROW_G1BC,
    							AMMUNITION_ROW_G7BC,
    							AMMUNITION_ROW_RDWR
    						},
    						AMMUNITION_ROW_ID + "=" + ammo.getID(), null, null, null, AMMUNITION_ROW_VEND + " ASC");
    	// Cursor indexes follow the projection order above; index 0 is the id, which is already
    	// known and not read back.
    	c.moveToFirst();
    	// No match leaves every field of the Ammunition unchanged.
    	if (!c.isAfterLast()) {
            ammo.setName		(c.getString(1));
            ammo.setID01		(c.getLong	(2));
            ammo.setVendor		(c.getString(3));
            ammo.setType		(c.getString(4));
            ammo.setBrand		(c.getString(5));
            ammo.setPartNumber	(c.getString(6));
            ammo.setDiameterCm	(c.getDouble(7));
            ammo.setLengthCm	(c.getDouble(8));
            ammo.setMassGrains	(c.getDouble(9));
            ammo.setG1Bc		(c.getDouble(10));
            ammo.setG7Bc		(c.getDouble(11));
            ammo.setRdwr		(c.getLong	(12));
    	} else {
        	c.close();
        }
        c.close();
        return;
    }
    
    
    public List<Ammunition> getAmmunitionByVendorType(String vend, String type) {
        List<Ammunition> ammoList = new ArrayList<Ammunition>();
        List<String> args = new ArrayList<String>();
       	// The clause grows only for non-null arguments. vend "A" with type "B" gives "vend=? and
       	// type=?" with args [A, B]; if both are null the clause stays empty and every row is
       	// returned.
       	String where = "";
        if (vend != null) {
        	where = where + String.format("%s=?", AMMUNITION_ROW_VEND);
        	args.add(vend);
        }
        
        // " and " is added only when a vendor clause already exists and a type clause follows.
        if (where.length() > 0 && type != null) {
        	where = where + " and ";
        }
        if (type != null) {
        	where = where + String.format("%s=?", AMMUNITION_ROW_TYPE);
        	args.add(type);
        }

        // Only ids are fetched, and they are ordered by bullet mass from light to heavy; each id
        // is passed to the Ammunition constructor.
        Cursor c = getDatabase().query(AMMUNITION_TABLE, new String[] { AMMUNITION_ROW_ID }, where, args.toArray(new String[0]), null, null, AMMUNITION_ROW_MASS + " ASC");
        c.moveToFirst();
        while (!c.isAfterLast()) {
        	ammoList.add(new Ammunition(c.getLong(0)));
            c.moveToNext();
        }
        c.close();
        return ammoList;
    }
    
    public Map<String,Long> getAmmunitionVendorNames(String type) {
    	HashMap<String, Long> unSorted = new HashMap<String, Long>();
    	ValueComparator vc =  new ValueComparator(unSorted); 
    	// The map is ordered by ValueComparator over unSorted, so unSorted must be filled before
    	// putAll.
    	TreeMap vendorMap = new TreeMap<>(vc);
    	String where = "";
    	// A null type leaves both the clause and args empty, so vendors are counted across all
    	// types.
    	String[] args = null;
    	if (type != null) {
        	where = where + String.format("%s=?", AMMUNITION_ROW_TYPE);
        	args = new String[] { type };
        }
    	String[] cols = {"vend", "COUNT(*) AS VNDCNT"};
    	// Grouping by vend gives one row per vendor with its record count. For example, three rows
    	// of vendor A give A mapped to 3.
    	Cursor c = getDatabase().query(AMMUNITION_TABLE, cols, where, args, "vend", null, "vend ASC");
        c.moveToFirst();
        while (!c.isAfterLast()) {
        	unSorted.put(c.getString(0), c.getLong(1));
            c.moveToNext();
        }
        c.close();
        vendorMap.putAll(unSorted);
        return vendorMap;
    }

    
    public Map<String, Long> getAmmunitionTypes(String vendor) {
    	HashMap<String, Long> unSorted = new HashMap<String, Long>();
    	ValueComparator vc =  new ValueComparator(unSorted);
    	TreeMap typeMap = new TreeMap<>(vc);
    	String where = "";
    	String[] args = null;
    	if (vendor != null) {
        	where = where + String.format("%s=?", AMMUNITION_ROW_VEND);
        	args = new String[] { vendor };
        }
    	String[] cols = {"type", "COUNT(*) AS TYPECNT"};
    	// This mirrors getAmmunitionVendorNames with the roles swapped: one row per type with its
    	// count, filtered by vendor when one is given.
    	Cursor c = getDatabase().query(AMMUNITION_TABLE, cols, where, args, "type", null, "type asc");
        c.moveToFirst();
        while (!c.isAfterLast()) {
        	unSorted.put(c.getString(0), c.getLong(1));
            c.moveToNext();
        }
        c.close();
        typeMap.putAll(unSorted);
        return typeMap;
    }   

    /**********************************************************************
     * 
     * Database Methods
     * 
     **********************************************************************/
    
    @Override
    public void onCreate(SQLiteDatabase db) {
    	// The preference guard, not the table's existence, decides whether the table is created
    	// and seeded, so a "1" left over from before skips both steps.
    	if (Global.prefs.getString("dbCreated","0").equals("0")) {
    		db.execSQL("create table if not exists " + AMMUNITION_TABLE
    				+			" (" + AMMUNITION_ROW_ID  + " integer primary key autoincrement not null,"
    				+				   AMMUNITION_ROW_NAME  + " text not null,"
    				+				   AMMUNITION_ROW_ID01  + " integer not null,"
    				+				   AMMUNITION_ROW_VEND  + " text not null, "
    				+				   AMMUNITION_ROW_BRND  + " text not null, "
    				+				   AMMUNITION_ROW_TYPE  + " text not null, "
    				+				   AMMUNITION_ROW_PNUM  + " text not null, "
    				+				   AMMUNITION_ROW_DIAM  + " double, "
    				+				   AMMUNITION_ROW_LENG  + " double, "
    				+				   AMMUNITION_ROW_MASS  + " double, "
    				+				   AMMUNITION_ROW_G1BC  + " double, "
    				+				   AMMUNITION_ROW_G7BC  + " double, "
    				+				   AMMUNITION_ROW_RDWR  + " integer not null);"
    				);
    		// Seeding runs on the handle passed in, before the flag is set.
    		insertDefaults(db);
    		SharedPreferences.Editor editor = Global.prefs.edit();
    		editor.putString("dbCreated", "1");
    		// commit writes synchronously, so dbCreated is "1" on disk as soon as this method
    		// returns.
    		editor.commit();
    	}
    }
    
    public void insertDefaultBullets(){
    	InputStream inputStream = null;
		try {
			// The header line is skipped. Each later line must contain at least 29 tokens, because
			// every nextToken below consumes one; a short line throws NoSuchElementException,
			// which the IOException catch does not handle.
			inputStream = static_context.getResources().openRawResource(R.raw.bullets);

			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF8"));
	    	// skip the header line
	    	reader.readLine();
	    	String	line;
	    	while ((line = reader.readLine()) != null) {
    			//It will use this char but apply no smarts to getting tokens; so I can't use an empty token.
    			StringTokenizer st1 = new StringTokenizer(line, ",");
    			long		id01;
    			double		diameter;
    			String		vendor;
    			String		brand;
    			String		part;
    			String		consignment;
    			double		grains;
    			double		length;
    			id01        = Long.parseLong(st1.nextToken());
    			// The second field is read and discarded.
    			st1.nextToken();
    			diameter	= Double.parseDouble(st1.nextToken());
    			vendor		= st1.nextToken();
    			brand		= st1.nextToken();
    			part		= st1.nextToken();
    			consignment = st1.nextToken();
    			grains		= Double.parseDouble(st1.nextToken());
    			length		= Double.parseDouble(st1.nextToken());

    			Ammunition ammo                  = new Ammunition();
    			ammo.setBrand(brand);
    			// Diameter and length arrive in inches and mass in grains, and the unit is passed
    			// to each setter along with the value.
    			ammo.setDiameter(diameter, UnitType.INCHES);
    			ammo.setID01(id01); 
    			ammo.setLength(length, UnitType.INCHES);
    			ammo.setMass(grains, UnitType.GRAINS);
    			ammo.setName("Not Used");
    			ammo.setPartNumber(part);
    			ammo.setRdwr(0);
    			ammo.setType(consignment);
    			ammo.setVendor(vendor);
    			
    			//Throw away all this G1 info for now
    			st1.nextToken();
    			// Each G1 block is one token followed by four pairs of numbers, which are parsed
    			// only to advance the tokenizer; the token after them is the G1 coefficient.
    			for (int i = 0; i < 4; i++){
    				Double.parseDouble(st1.nextToken());
    				Double.parseDouble(st1.nextToken());
    			}
    			
    			ammo.setG1Bc(Double.parseDouble(st1.nextToken()));
    			
    			//throw away all this G7 info for now
    			st1.nextToken();
    			// The G7 block has the same layout, and the token after it is the G7 coefficient.
    			for (int i = 0; i < 4; i++){
    				Double.parseDouble(st1.nextToken());
    				Double.parseDouble(st1.nextToken());
    			}
    			
    			ammo.setG7Bc(Double.parseDouble(st1.nextToken()));

    			// One record is stored per line, inside the helper callback that is seeding the
    			// table.
    			ammo.store();
    		}
    	} catch (IOException e) {
			// A read error stops seeding at that line; rows stored before it remain.
			e.printStackTrace();
		} finally {
			// Closing the raw stream also releases the reader over it.
			try {
				if (inputStream != null) inputStream.close();
			} catch (IOException ignored) {}
		}
    }
    
    public void insertDefaults(SQLiteDatabase db) {
    	// tmpDb makes getDatabase return this handle while no handle is cached; it is cleared once
    	// seeding returns.
    	tmpDb = db;
    	insertDefaultBullets();
    	tmpDb = null;
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	// On any version change the table is dropped and rebuilt; dbCreated goes back to "0" so
    	// that onCreate creates and seeds it again.
    	db.execSQL("drop table if exists " + AMMUNITION_TABLE);
    	// commit makes the reset synchronous, so the onCreate call below reads "0" and rebuilds
    	// the table.
    	Global.prefs.edit().putString("dbCreated", "0").commit();
    	onCreate(db);
    	upgraded = true;
    }
    
}
