/*
 * Keeps one JSON-encoded settings string per account owner in a SQLCipher-encrypted table, opened
 * once through a shared singleton. getInstance builds the instance and opens the database.
 * loadSettings, saveSettings and deleteSettings then read, replace or remove the row keyed by
 * ownerEmail. When a save is given a context and fails, the database is reopened and the write is
 * tried again. Upgrades from versions 1 and 2 rekey the file with a key-store key, while upgrades
 * from any other version drop and recreate the table.
 */
package com.ixreto.account.database;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.util.Base64;

import com.ixreto.account.AccountSettings;
import com.ixreto.account.database.crypto.KeyStoreManager;
import com.ixreto.android.uem2.application.utils.JsonHelper;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.android.uem2.session.MailAccount;
import com.ixreto.cache.search.FilterMapper;
import com.ixreto.db.cipher.CursorValues;
import com.ixreto.db.cipher.DatabaseOpener;
import com.ixreto.logging.LogManager;
import com.ixreto.logging.Logger;

import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;

public class AccountSettingDatabase extends SQLiteOpenHelper {

	private final String tag = "ANDROID_M_b_5";
	/**
	 * Static selection-argument array shared by every instance. loadSettings replaces it with the
	 * array returned by FilterMapper, and deleteSettings then writes into element 0 of whichever
	 * array is current.
	 */
	private static String[] ownerArgs = new String[1];
	private Context context;

	private static AccountSettingDatabase instance = null;
	private SQLiteDatabase database;
    private Logger logger = LogManager.getLogger();

	private AccountSettingDatabase(final Context context) {
		super(context, "ixretoAccountSetting.db", null,
                4, new SQLiteDatabaseHook() {

			@Override
			public void preKey(final SQLiteDatabase database) {
				// Runs before the key is applied, so this file is opened with 4000 key-derivation
				// iterations.
				database.rawExecSQL("PRAGMA kdf_iter = 4000");
			}

			@Override
			public void postKey(final SQLiteDatabase database) {
				// empty block
			}
        });

		this.context = context.getApplicationContext();
		// Opening happens eagerly here, and a null result becomes IllegalStateException, so no
		// instance exists without an open database.
		this.database = DatabaseOpener.openDatabase(this.context, this, "ixretoAccountSetting.db", logger, tag);

		if (this.database == null) {
			throw new IllegalStateException("database ixretoAccountSetting.db opening failed");
		}
		logger.debug("database path " + this.database.getPath(), tag);
	}

	public static void closeInstance() {
		if (null != instance) {
			instance.close();
			instance = null;
		}
	}

	public static AccountSettingDatabase getInstance(Context context) {
		// With no instance and a null context this returns null. Once an instance is built, later
		// contexts are ignored until closeInstance clears the singleton.
		if (instance == null && context != null) {
			instance = new AccountSettingDatabase(context.getApplicationContext());
		}
		return instance;
	}

	private static void createTable(SQLiteDatabase database) {

		// Dropping first makes createTable erase every stored setting, which both resetTable and
		// the non-rekey upgrade path rely on.
		database.execSQL("DROP TABLE IF EXISTS AccountSetting");
		database.execSQL("CREATE TABLE IF NOT EXISTS AccountSetting (ownerEmail TEXT PRIMARY KEY, stringValue TEXT NOT NULL);");
	}

	public void deleteSettings(Entity account) {
		if (account != null && account instanceof MailAccount) {
			String key = account.getKey();
			// Null and empty keys both fall through to the literal owner "ALL". Other keys are
			// lowercased, so a key "AbC" deletes the row stored as "abc".
			if (key == null || key != null && key.length() == 0) {
				key = null;
			}

			if (key != null && key.length() > 0) {
				ownerArgs[0] = key.toLowerCase();
			} else {
				ownerArgs[0] = "ALL";
			}

			database.delete("AccountSetting", "ownerEmail = ?", ownerArgs);
		}
	}

	public AccountSettings loadSettings(Entity account) {
		AccountSettings settings = null;
		ownerArgs = FilterMapper.getOwnerFilter(account);

		Cursor cursor = null;
		try {
			cursor = database.query("AccountSetting", null, "ownerEmail = ?", ownerArgs, null, null, null, "1");
			// The query limit of 1 allows at most one row. When none matches, settings stays null
			// and the caller gets null rather than defaults. The stored JSON is parsed as the
			// runtime class of AccountSettings.DEFAULTS.
			if (cursor != null && 1 == cursor.getCount()) {
				cursor.moveToFirst();
				String settingsString = CursorValues.getStringOrDefault(cursor, "stringValue", "");
				settings = new AccountSettings(JsonHelper.fromJson2(settingsString,AccountSettings.DEFAULTS.getClass()));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return settings;
	}

	public void resetTable() {
		createTable(database);
	}



	/**
	 * Stores the settings; with a non-null context a failed write reopens the database and retries once.
	 * Empty or missing settings delete the stored row instead.
	 */
	public void saveSettings(Context context, AccountSettings accountSetting, Entity account) {
		if (accountSetting != null) {
			Map<String, String> settingsMap = accountSetting.getSettings();

			if (settingsMap != null && !settingsMap.isEmpty()) {

				ContentValues filterValues = FilterMapper.toFilterValues(account, settingsMap);

				// Without a context, a write failure propagates straight to the caller.
				if (context == null) {
					this.database.replaceOrThrow("AccountSetting", null, filterValues);
				} else {

					try {
						this.database.replaceOrThrow("AccountSetting", null, filterValues);
					} catch(SQLiteException sqe) {
						logger.errorWithThrowable("updateAccountSetting failed. retrying with old encryption...", tag, sqe);
						// The failed handle is closed and replaced by a fresh open using the
						// stored application context, not the context argument. If the second
						// write also fails, its exception propagates.
						database.close();
						database = null;

						database = DatabaseOpener.openDatabase(this.context, this, "ixretoAccountSetting.db", logger, tag);

						if (database == null) {
							throw new IllegalStateException("database ixretoAccountSetting.dbopening failed");
						}
						logger.debug("new database path " + database.getPath(), tag);
						database.replaceOrThrow("AccountSetting", null, filterValues);
					}
				}
			} else {
				deleteSettings(account);
			}
		}
	}

	/**
	 * Passing a null context selects the single-attempt write path.
	 */
	public void saveSettingsDefault(AccountSettings accountSetting, Entity account) {
		saveSettings(null, accountSetting, account);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		createTable(database);
	}

	@Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void onUpgrade(final SQLiteDatabase database, int oldVersion, int newVersion) {
		logger.debug("onUpgrade old " + oldVersion + " new " + newVersion, tag);
		// Only versions 1 and 2 keep their rows: the file is rekeyed in place with the Base64 form
		// of the key-store key, and the char array is wiped right after. Other old versions go
		// through createTable and lose all settings.
		if (oldVersion == 1 || oldVersion == 2) {
			// re-encrypt older databases with the key from the key store
			KeyStoreManager keyStoreManager = KeyStoreManager.getInstance(this.context);
			char[] password = keyStoreManager.getDatabaseKey();

			database.rawExecSQL(String.format("PRAGMA rekey = \"%s\";", Base64.encodeToString(String.valueOf(password).getBytes(), Base64.DEFAULT)));
			keyStoreManager.wipe(password);

			logger.debug("database password switched to new secured encryption", tag);
		} else {
			createTable(database);
		}
	}
}
