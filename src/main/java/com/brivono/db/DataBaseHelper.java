package com.brivono.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.brivono.common.Log;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * The app's SQLite database (tables User and UnlockRecordItem), one helper per application
 * context.
 */
public class DataBaseHelper extends OrmLiteSqliteOpenHelper {
	private static final String TAG = "DataBaseHelper";
	private static final String DATABASE_NAME = "IdentityVerify.db";
	private static final int DATABASE_VERSION = 1;

	private static DataBaseHelper instance;
	private final Context mContext;

	private DataBaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}

	/**
	 * A new application context (a new process, or a new test under Robolectric) gets a new
	 * helper, so the database always lies in the current app's files.
	 */
	public static synchronized DataBaseHelper getHelper(Context context) {
		Context appContext = context.getApplicationContext();
		if (instance == null || instance.mContext != appContext) {
			if (instance != null) {
				instance.close();
				DaoManager.clearCache();
			}
			instance = new DataBaseHelper(appContext);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, User.class);
			TableUtils.createTable(connectionSource, UnlockRecordItem.class);
		} catch (SQLException e) {
			Log.e(TAG, "onCreate: " + e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Drops and recreates both tables: the stored data is only a cache of the server's.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			TableUtils.dropTable(connectionSource, User.class, true);
			TableUtils.dropTable(connectionSource, UnlockRecordItem.class, true);
		} catch (SQLException e) {
			Log.e(TAG, "onUpgrade: " + e);
			throw new RuntimeException(e);
		}
		onCreate(database, connectionSource);
	}
}
