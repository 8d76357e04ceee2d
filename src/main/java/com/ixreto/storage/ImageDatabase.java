/*
 * Manages an SQLCipher-encrypted database describing cached images, plus cleanup of the files it
 * refers to, behind a lazily created singleton. The constructor opens the database once through
 * DatabaseOpener and keeps the handle and the application context. deleteCachedFiles removes
 * cached files either from the images folder under the app's files directory or, when that
 * directory cannot be resolved, from paths stored in Images rows. onUpgrade calls it for databases
 * at version 2 or 3 and keeps their table; any other older version has Images dropped and
 * recreated.
 */
package com.ixreto.storage;

import android.content.Context;
import android.database.Cursor;

import java.io.File;

import com.ixreto.db.cipher.DatabaseOpener;
import com.ixreto.logging.LogManager;
import com.ixreto.logging.Logger;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;

public class ImageDatabase extends SQLiteOpenHelper {

	private static ImageDatabase instance = null;
	private final String logTag = "ANDROID_M_b";
	private Logger logger = LogManager.getLogger();
	private SQLiteDatabase database = null;
	/**
	 * Passed to the helper as the schema version; a stored file below 4 goes through onUpgrade.
	 */
	private static int DB_VERSION = 4;

	/**
	 * Synchronized lazy creation with the application context; an opening failure leaves instance
	 * null, so a later call retries.
	 */
	public static synchronized ImageDatabase getInstance(Context context) {
		if (instance == null) {
			instance = new ImageDatabase(context.getApplicationContext());
		}
		return instance;
	}

	private final static String DB_NAME = "mc_image.db";

	private static void closeCursor(Cursor cursor) {
		if (null == cursor)
			return;
		cursor.close();
	}

	/**
	 * The application context from getInstance; deleteCachedFiles uses it to locate the images
	 * directory.
	 */
	private Context context = null;

	private ImageDatabase(Context context) {
		super(context, DB_NAME, null, DB_VERSION, new SQLiteDatabaseHook() {
			@Override
			public void preKey(SQLiteDatabase database) {
				database.rawExecSQL("PRAGMA kdf_iter = 4000");
			}

			@Override
			public void postKey(SQLiteDatabase database) {
			}
		});
		// Assigned before the database is opened, so onUpgrade can find the files directory if
		// opening runs it.
		this.context = context;

		database = DatabaseOpener.openDatabase(context, this, DB_NAME, logger, logTag);

		if (database == null) {
			throw new IllegalStateException("database " + DB_NAME + " opening failed");
		}

		logger.debug("database path " + database.getPath(), logTag);
	}

	/**
	 * Only the column names are read in this class; the indexes are stored but never used here.
	 */
	private enum ImageColumn {
		ID(0, "id"),
		URI(1, "uri"),
		TOKEN(2, "token"),
		CONTENT_ID(3, "content_id"),
		FILE_PATH(4, "file_path"),
		FILE_NAME(5, "file_name"),
		FILE_EXT(6, "file_extension"),
		FILE_SIZE(7, "file_size"),
		CONTENT_TYPE(8, "content_type"),
		INSERT_TIME(9, "insert_time"),
		TOUCHED_TIME(10, "touched_time"),
		MD5(11, "md5"),
		SHA256(12, "sha256"),
		IV(13, "iv");

		private int index = 0;
		private String columnName = null;

		ImageColumn(int i, String s) {
			index = i;
			columnName = s;
		}

		public String getColumnName() {
			return columnName;
		}

	}

	/**
	 * Takes the database to read from so that onUpgrade can pass the handle it is upgrading; null
	 * falls back to this instance's handle.
	 */
	public void deleteCachedFiles(SQLiteDatabase database) {

		if (database == null) {
			database = this.database;
		}

		Cursor c = null;
		try {
			// Without a usable files directory, falls back to the paths stored in Images: each
			// row's file_path and token joined by "/" name a file, so "dir" and "t1" give
			// "dir/t1".
			if ( context == null || context.getFilesDir() == null || context .getFilesDir().getAbsolutePath() == null
					|| context.getFilesDir().getAbsolutePath().length() <= 0) {

				if (database != null && database.isOpen()) {
					c = database.query(
							"Images",
							new String[]{
									ImageColumn.FILE_PATH.getColumnName(),
									ImageColumn.TOKEN.getColumnName()
							},
							null,
							null,
							null,
							null,
							null
					);

					// The count check is needed because the do/while reads a row before testing
					// moveToNext.
					if (c != null && c.getCount() > 0) {
						c.moveToFirst();
						do {
							File imagefile = new File(
									c.getString(0) + "/" + c.getString(1)
							);
							if (imagefile.exists()) {
								if (!imagefile.delete())
									logger.error("File delete failed", logTag);
							}
						} while (c.moveToNext());
					}
				}
			} else {
				// Otherwise deletes every entry directly inside filesDir/images, whether or not a
				// row refers to it; the Images rows stay in place.
				File imagedir = new File(context.getFilesDir().getAbsolutePath() + "/images");
				if (imagedir.isDirectory()) {
					String[] children = imagedir.list();
					for (int i = 0; i < children.length; i++) {
						File file = new File(imagedir, children[i]);
						if (!file.delete())
							logger.error("File delete failed", logTag);
					}
				}
			}
		} catch (SQLiteException e) {
			logger.error("Exception: " + e.getMessage(), logTag);
		} catch (IllegalStateException e) {
			logger.error("Exception: " + e.getMessage(), logTag);
		} finally {
			closeCursor(c);
		}
	}

	/**
	 * IF NOT EXISTS lets onUpgrade call this on a database that still has the table without an
	 * error.
	 */
	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase) {

		sqLiteDatabase.execSQL(
				"CREATE TABLE IF NOT EXISTS Images (id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ ImageColumn.URI.getColumnName() + " TEXT NOT NULL,"
						+ ImageColumn.TOKEN.getColumnName() + " TEXT UNIQUE NOT NULL,"
						+ ImageColumn.CONTENT_ID.getColumnName() + " TEXT NOT NULL,"
						+ ImageColumn.FILE_PATH.getColumnName() + " TEXT NOT NULL,"
						+ ImageColumn.FILE_NAME.getColumnName() + " TEXT NOT NULL,"
						+ ImageColumn.FILE_EXT.getColumnName() + " TEXT NOT NULL,"
						+ ImageColumn.FILE_SIZE.getColumnName() + " NUMERIC,"
						+ ImageColumn.CONTENT_TYPE.getColumnName() + " TEXT NOT NULL,"
						+ ImageColumn.INSERT_TIME.getColumnName() + " NUMERIC NOT NULL,"
						+ ImageColumn.TOUCHED_TIME.getColumnName() + " NUMERIC NOT NULL,"
						+ ImageColumn.MD5.getColumnName() + " TEXT NOT NULL,"
						+ ImageColumn.SHA256.getColumnName() + " TEXT NOT NULL,"
						+ ImageColumn.IV.getColumnName() + " BLOB NOT NULL);"
		);
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

		// Versions 2 and 3 keep their Images table and rows; only the cached files are deleted
		// before the no-op create.
		if (oldVersion == 2 || oldVersion == 3) {
			deleteCachedFiles(sqLiteDatabase);
			onCreate(sqLiteDatabase);
		} else {
			// Any other old version loses its Images rows; the files are left on disk.
			sqLiteDatabase.execSQL("DROP TABLE IF EXISTS Images");
			onCreate(sqLiteDatabase);
		}
	}
}
