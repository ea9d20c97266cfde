/*
 * Stores and reads the app's data in SQLite across four tables: icons, purchases tied to an icon
 * key, a single app-info record, and widget-to-icon bindings. The constructor gets a writable
 * database from MySQLiteHelper, and every method then uses that one shared handle, so open must
 * have succeeded before any query runs. Icons are loaded in bulk by addIcons, read back per type
 * with any purchase LEFT JOINed in, and wiped by flushRecords. The app-info row is created on
 * first read by getDataVersion or getAppInstallationId when the table is empty. Lookups that find
 * nothing return "" or -1 instead of null.
 */
package com.dalbero;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CoreDataSource {
	
	private static final String TABLE_PURCHASE = "ort_purchase";
	private static final String TABLE_APP_INFO = "ort_app_info";
	private static final String TABLE_ICONS = "ort_icons";
	private static final String TABLE_WIDGETS = "ort_widgets";
	/**
	 * Set by open and shared by every query; it is not set until open runs.
	 */
	private SQLiteDatabase database;
	private MySQLiteHelper dbHelper;
	
	public CoreDataSource(Context context) {
		dbHelper = new MySQLiteHelper(context);
		// On first construction database is still unset, so database.close() throws inside close()
		// and the empty catch absorbs it after dbHelper.close() has run; open then assigns the
		// handle.
		close();
		open();
	}
	
	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	/**
	 * Closes the helper before the handle and ignores any exception, so calling it twice or before
	 * open does not throw.
	 */
	public void close() {
		try {
			dbHelper.close();
			database.close();
		} catch (Exception e) {
			
		}
		
	}
	
	public void addIcons (List<OrtIcon> aIcons) {
		// All inserts share one transaction, so an exception on any icon (for example a null
		// icon_date) rolls back the whole batch and reaches the caller. SQLiteDatabase.insert
		// returns -1 on a failed row rather than throwing, so such rows do not roll back the rest.
		database.beginTransaction();
		try {
			for (OrtIcon aIcon: aIcons) {
				addIcon(aIcon);
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}
	
	/**
	 * The date is written as text in the default time zone, using the same pattern that getIcons
	 * parses, so the two formats must change together.
	 */
	public void addIcon (OrtIcon aIcon) {
		ContentValues values = new ContentValues();
		SimpleDateFormat dateFormatLocal = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		values.put("icon_key", aIcon.icon_key);
		values.put("icon_name", aIcon.icon_name);
		values.put("icon_description", aIcon.icon_description);
		values.put("icon_date", dateFormatLocal.format(aIcon.icon_date));
		values.put("icon_day_title", aIcon.icon_day_title);
		values.put("icon_product", aIcon.icon_product);
		values.put("icon_order", aIcon.icon_order);
		values.put("icon_type", aIcon.icon_type);
		
		// The -1 result for a rejected row is ignored, so a failed icon is silently skipped.
		database.insert(TABLE_ICONS, null, values);
	}
	
	public void flushRecords () {
		// Only icons are cleared; purchase and widget rows stay and are matched again by icon_key
		// once icons are reloaded.
		database.execSQL("DELETE FROM " + TABLE_ICONS);
	}

	public int getIconsCount () {
		String lQuery = "SELECT COUNT(*) from " + TABLE_ICONS;
		Cursor lCursor = database.rawQuery(lQuery, null);
		// COUNT(*) always yields exactly one row, so moving to it needs no check.
		lCursor.moveToFirst();
		int lCount = lCursor.getInt(0);
		lCursor.close();
		return lCount;
	}
	
	/**
	 * Returns an empty list when no icon has this type. Rows come in icon_order order,
	 * and purchase_id is null for icons without a purchase row because of the LEFT JOIN. The getX
	 * indices below must follow the column order of this SELECT.
	 */
	public List<OrtIcon> getIcons (int aType) {
		
		List<OrtIcon> dailyIcons = new ArrayList<OrtIcon>();
		OrtIcon newIcon;
		
		SimpleDateFormat df = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
		
		// aType is an int, so the concatenated filter can hold only digits and a minus sign.
		String SELECT_FROM_TABLE_RECORDS = 
			"SELECT \n" +
			"        r.icon_key,\n" +
			"        r.icon_name,\n" +
			"        r.icon_description,\n" +
			"        r.icon_date,\n" +
			"        r.icon_day_title,\n" +
			"        r.icon_product,\n" +
			"        r.icon_type,\n" +
			"        p.purchase_id,\n" +
			"        p.icon_hash\n" +
			"    FROM " + TABLE_ICONS + " r\n" +
			"    LEFT JOIN " + TABLE_PURCHASE + " p ON p.icon_key = r.icon_key\n" +
			"    WHERE \n" +
			"        r.icon_type = " + String.valueOf(aType) + " \n" +
			"    ORDER BY  r.icon_order ASC\n";
		
		Cursor cursor = database.rawQuery(SELECT_FROM_TABLE_RECORDS, null);
		// On an empty result moveToFirst is false, the loop is skipped, and the empty list is
		// returned.
		if (cursor.moveToFirst()) {
			do {
				newIcon = new OrtIcon();
				newIcon.icon_key=cursor.getString(0);
				newIcon.icon_name=cursor.getString(1);
				newIcon.icon_description=cursor.getString(2);
				
				// A null or unparseable stored date falls back to the current time, so icon_date
				// is never null on return.
				try {
					newIcon.icon_date = df.parse(cursor.getString(3));
				}
				catch(Exception e) {
					newIcon.icon_date = new Date();
				}
				
				newIcon.icon_day_title=cursor.getString(4);
				newIcon.icon_product = cursor.getInt(5);
				newIcon.icon_type = cursor.getInt(6);
				newIcon.purchase_id = cursor.getString(7);
				dailyIcons.add(newIcon);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return dailyIcons;
		
	}
	
	/**
	 * When the table is empty, it inserts a row with version 0 and a fresh UUID and returns 0;
	 * later calls read that row.
	 */
	public int getDataVersion () {
		String mQuery = "SELECT app_data_version FROM " + TABLE_APP_INFO;
		Cursor mCAppDataVer = database.rawQuery(mQuery, null);
		mCAppDataVer.moveToFirst();
		if (mCAppDataVer.getCount() == 0) {
			mCAppDataVer.close();
			String createAppInfo = 
	    		"INSERT INTO " + TABLE_APP_INFO +"(app_data_version, app_installation_id) " +
	    			"VALUES ('0', '" + CoreMiscellaneous.getUUID() + "') ";
			database.execSQL(createAppInfo);
			return 0;
		}
		else {
			// The version is stored as the text '0', and getInt converts it back to a number.
			int lRet = mCAppDataVer.getInt(0);
			mCAppDataVer.close();
			return lRet;
		}
	}

	/**
	 * The delete followed by the insert keeps at most one purchase row per icon key through this
	 * method. String.valueOf turns a null argument into the text "null", which is what gets
	 * stored.
	 */
	public void addPurchase (String aPurchaseId, String aIconKey, String aIconHash) {
		database.execSQL("DELETE FROM " + TABLE_PURCHASE + " WHERE icon_key = ?",
				new Object[] {String.valueOf(aIconKey)});
		
		String insertPurchase = 
        		"INSERT INTO " + TABLE_PURCHASE +"(purchase_id, icon_key, icon_hash) " +
        			"VALUES (?, ?, ?) ";
		// A failed insert is swallowed, and the delete above is not undone, so the key can be left
		// with no purchase row.
		try {
			database.execSQL(insertPurchase, new Object[] {
					String.valueOf(aPurchaseId), String.valueOf(aIconKey), String.valueOf(aIconHash)});
		}
		catch (Exception e) {
			
		}
	}

	public String getFileNameByIconKey(String aIconKey) {
		// Returns the stored icon_hash, used as a file name, or "" when the key has no purchase.
		Cursor mIcons = database.rawQuery("SELECT icon_hash FROM " + TABLE_PURCHASE + " WHERE icon_key=? LIMIT 1",
				new String[] {String.valueOf(aIconKey)});
		mIcons.moveToFirst();
		if (mIcons.getCount() == 0) {
			mIcons.close();
			return "";
		}
		else {
			String lRet = mIcons.getString(0);
			mIcons.close();
			return lRet;
		}
	}
	
	public void updateIconHash(String aIconKey, String aIconHash) {
		String updatePurchase = "UPDATE  " + TABLE_PURCHASE + " SET icon_hash= ? WHERE icon_key=?";
		// Updates every row with the key; if none exists, nothing is inserted and the hash is not
		// saved.
		database.execSQL(updatePurchase, new Object[] {String.valueOf(aIconHash), String.valueOf(aIconKey)});
	}	
	
	public String getPurchaseIdByIconKey(String aIconKey) {
		Cursor mIcons = database.rawQuery("SELECT purchase_id FROM " + TABLE_PURCHASE + " WHERE icon_key=?",
				new String[] {String.valueOf(aIconKey)});
		mIcons.moveToFirst();
		if (mIcons.getCount() == 0) {
			mIcons.close();
			return "";
		}
		else {
			String lRet = mIcons.getString(0);
			mIcons.close();
			return lRet;
		}
	}

	/**
	 * -1 means the key is absent from the icons table, which keeps it distinct from a real product
	 * value such as 0.
	 */
	public int getProductTypeByIconKey(String aIconKey) {
		Cursor mIcons = database.rawQuery("SELECT icon_product FROM " + TABLE_ICONS + " WHERE icon_key=?",
				new String[] {String.valueOf(aIconKey)});
		mIcons.moveToFirst();
		if (mIcons.getCount() == 0) {
			mIcons.close();
			return -1;
		}
		else {
			int lRet = mIcons.getInt(0);
			mIcons.close();
			return lRet;
		}
	}

	/**
	 * This does the same lazy row creation as getDataVersion, and it returns the newly generated
	 * UUID directly instead of reading it back.
	 */
	public String getAppInstallationId() {
		String mQuery = "SELECT app_installation_id FROM " + TABLE_APP_INFO;
		Cursor mCAppDataVer = database.rawQuery(mQuery, null);
		mCAppDataVer.moveToFirst();
		if (mCAppDataVer.getCount() == 0) {
			mCAppDataVer.close();
			String mUuid = CoreMiscellaneous.getUUID();
			String createAppInfo = 
	    		"INSERT INTO " + TABLE_APP_INFO +"(app_data_version, app_installation_id) " +
	    			"VALUES ('0', '" + mUuid + "') ";
			database.execSQL(createAppInfo);
			return mUuid;
		}
		else {
			String mUuid = mCAppDataVer.getString(0);
			mCAppDataVer.close();
			return mUuid;
		}
	}
	
	/**
	 * The update touches every app-info row; on an empty table it changes nothing, so
	 * getDataVersion or getAppInstallationId must have created the row first.
	 */
	public void setDataVersion (int aVer) {
		String updateAppInfo = "UPDATE  " + TABLE_APP_INFO + " SET app_data_version= '" + aVer + "' ";
		database.execSQL(updateAppInfo);
	}

	public void addWidget(int aWidgetId, String aIconKey) {
		// Deleting first replaces any existing binding for this widget id. The int id is compared
		// as text, for example '7'.
		database.execSQL("DELETE FROM " + TABLE_WIDGETS + " WHERE widget_id='" + aWidgetId + "'");
		String insertWidgets = 
			"INSERT INTO " + TABLE_WIDGETS +"(widget_id, icon_key) " +
				"VALUES ('" + String.valueOf(aWidgetId) + "', ?) ";
		database.execSQL(insertWidgets, new Object[] {String.valueOf(aIconKey)});
	}

	public void deleteWidget(int aWidgetId) {
		database.execSQL("DELETE FROM " + TABLE_WIDGETS + " WHERE widget_id='" + aWidgetId + "'");
	}

	public String getIconKeyByWidgetId(int aWidgetId) {
		String mIconKey = "";
		Cursor mWidgets = database.rawQuery("SELECT icon_key FROM " + TABLE_WIDGETS + " WHERE widget_id='" + aWidgetId + "'", null);
		// An unbound widget id returns "".
		if (mWidgets.getCount() > 0) {
			mWidgets.moveToFirst();
			mIconKey = mWidgets.getString(0);
		}
		mWidgets.close();
		return mIconKey;
	}
}
