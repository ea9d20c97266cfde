/*
 * Creates and upgrades the local SQLite database OrtDB at schema version 2, which holds icons,
 * purchases, app info and the widget-to-icon mapping. Every CREATE uses IF NOT EXISTS, so onCreate
 * can be rerun on an existing database and only adds tables that are missing.
 */
package com.dalbero;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MySQLiteHelper extends SQLiteOpenHelper {

	private static final int DATABASE_VERSION = 2;
	private static final String DATABASE_NAME = "OrtDB";
	
	public MySQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
		
	@Override
	public void onCreate(SQLiteDatabase db) {
			
			String CREATE_RECORDS_TABLE = "CREATE TABLE IF NOT EXISTS ort_icons (" +
			"icon_key VARCHAR(64) UNIQUE, " +
			"icon_name VARCHAR(255), " +
          	"icon_description VARCHAR(3200), " +
			"icon_date DATE, " +
          	"icon_day_title VARCHAR(255), " +
			"icon_product INTEGER, " +
			"icon_order INTEGER, " +
          	"icon_type INTEGER)";
	
	        db.execSQL(CREATE_RECORDS_TABLE);

	        String CREATE_PURCHASE_TABLE = "CREATE TABLE IF NOT EXISTS ort_purchase (" +
			"purchase_id VARCHAR(50) UNIQUE, " +
			"icon_key VARCHAR(64) UNIQUE, " +
			"icon_hash VARCHAR(64))";
	
	        db.execSQL(CREATE_PURCHASE_TABLE);
	        
			String CREATE_APP_INFO_TABLE = "CREATE TABLE IF NOT EXISTS ort_app_info (" +
		    "app_data_version INTEGER, " +
			"app_installation_id VARCHAR(36))";
		
		    db.execSQL(CREATE_APP_INFO_TABLE);

		    // widget_id is the primary key, so each widget maps to at most one icon_key.
		    String CREATE_WIDGETS = "CREATE TABLE IF NOT EXISTS ort_widgets (" +
		    "widget_id INTEGER PRIMARY KEY UNIQUE, icon_key VARCHAR(64));";
			
            db.execSQL(CREATE_WIDGETS);
		}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {

		// Databases at version 1 get a unique index on ort_purchase.icon_key, and onCreate then
		// adds any absent table while leaving existing ones untouched.
		if(oldVersion == 1 && newVersion > 1){
			db.execSQL("CREATE UNIQUE INDEX unique_icon ON ort_purchase(icon_key);");
		}
		
		onCreate(db);
	}
}
