/*
 * Stores accounts and key/value preferences in an SQLCipher-encrypted SQLite file behind a lazily
 * created singleton. The constructor opens the database once through DatabaseOpener and keeps the
 * handle, and the methods that query it are synchronized on the instance. getAccounts reads the
 * usernames and rebuilds each row into a Session through getAccount, which recursively loads the
 * parent account and trims the root's alias off the stored username. The result is ordered so that
 * roots sort by id and each root is followed by its children. Preferences live as text in
 * User_Preferences and are parsed to int or long, with defaults for anything absent or unusable.
 */
package com.ixreto.storage;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.ixreto.android.uem2.application.containers.Session;
import com.ixreto.android.uem2.application.utils.HeaderParameters;
import com.ixreto.db.cipher.DatabaseOpener;
import com.ixreto.logging.LogManager;
import com.ixreto.logging.Logger;
import com.ixreto.secure.text.EncryptedText;
import com.ixreto.secure.text.ProtectedText;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeSet;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteQueryBuilder;

@SuppressWarnings("WeakerAccess")
public class AccountDatabase2 extends SQLiteOpenHelper {


	/**
	 * Created by getInstance and never reset in this class, so every caller shares one open
	 * database handle.
	 */
	private static volatile AccountDatabase2 instance = null;
	private final String logTag = "ANDROID_m_w";
	private Logger logger = LogManager.getLogger();
	/**
	 * Opened once in the constructor; every query below goes through it, while onCreate and
	 * onUpgrade work on the handle passed to them.
	 */
	private SQLiteDatabase database = null;

	/**
	 * Synchronized lazy creation that keeps only the application context. If opening fails, the
	 * constructor's IllegalStateException propagates and instance stays null, so the next call
	 * tries again.
	 */
	public static synchronized AccountDatabase2 getInstance(Context context) {
		if(instance == null){
			instance = new AccountDatabase2(context.getApplicationContext());
		}
		return instance;
	}

	@SuppressWarnings("SpellCheckingInspection")
	private static final String DB_NAME = "ixreto_enc.db";


	private AccountDatabase2(Context context) {
		// The preKey hook sets kdf_iter to 4000 before the key is applied; SQLCipher derives the
		// key with this count, so changing it would stop existing files from opening.
		super(context, DB_NAME, null, 1, new SQLiteDatabaseHook() {
			@Override
			public void preKey(SQLiteDatabase database) {
				database.rawExecSQL("PRAGMA kdf_iter = 4000");
			}
			@Override
			public void postKey(SQLiteDatabase database) {
			}
		});

		// A null result counts as failure and aborts construction, so no instance exists without
		// an open handle.
		database = DatabaseOpener.openDatabase(context, this, DB_NAME, logger, logTag);
		if(database == null){
			throw new IllegalStateException("database " + DB_NAME + " opening failed");
		}
		logger.debug("database path "+database.getPath(), logTag);
	}

	/**
	 * Pairs each Account column name with a positional index. getAccount uses the index only for
	 * isNull checks on a select-all query, so it must match the table's column order.
	 */
	public enum AccountColumn {


			ID(0,"id"),
			USERNAME(1,"username"),
			DISPLAY_NAME(2,"display_name"),
			PASSWORD(3,"password"),
			ACCESS_KEY(4,"access_key"),
			SECRET_KEY(5,"secret_key"),
			GRID(6,"grid"),
			DEVICE_ID(7,"device_id"),
			AUTH_TYPE(8,"auth_type"),
			AVATAR(9,"avatar"),
			CAPABILITIES(10,"capabilities"),
			LAST_REGISTER(11,"last_register"),
			PINLOCK_TIMEOUT(12,"pinlock_timeout"),
			IS_TWO_STEP_AUTH(13, "is_two_step_auth"),
			PARENT_USERNAME(14,"parent_username"),
			INSERTED_TIMESTAMP(15,"insert_timestamp");

			private final int index;
			private final String columnName;

		AccountColumn(int index, String columnName){
				this.index =index;
				this.columnName = columnName;
			}

		public int getIndex() {
				return index;
		}

		public String getColumnName() {
			return columnName;
		}

			@Override
		public String toString() {
			return columnName;
		}

	}

	/**
	 * The read helpers find a column by name and return the default only when the cursor lacks it
	 * (index -1). A column that is present but NULL goes to the cursor getter, which decides the
	 * value.
	 */
	private int readInt(Cursor cursor, String columnName, int defaultValue) {
		int index = cursor.getColumnIndex(columnName);
		return index != -1 ? cursor.getInt(index) : defaultValue;
	}

	private Long readLong(Cursor cursor, String columnName, Long defaultValue) {
		int index = cursor.getColumnIndex(columnName);
		return index != -1 ? cursor.getLong(index) : defaultValue;
	}

	private String readString(Cursor cursor, String columnName, String defaultValue) {
		int index = cursor.getColumnIndex(columnName);
		return index != -1 ? cursor.getString(index) : defaultValue;
	}

	
	
	/**
	 * Returns every account that getAccount can rebuild; usernames whose lookup yields null are
	 * skipped silently.
	 */
	public synchronized Collection<Session> getAccounts() {

		// Order example: roots with ids 1 and 2, plus children of root 1 with aliases "b" (id 5)
		// and "a" (id 4), sort as 1, a, b, 2. TreeSet drops elements that compare as 0, so only
		// two roots with equal ids, or two children with the same root, alias and id, collapse
		// into one.
		Collection<Session> accounts = new TreeSet<>(new Comparator<Session>() {
			@Override
			public int compare(Session lhs, Session rhs) {

				// Both are root accounts. Sort by ID.
				if (!lhs.hasParent() && !rhs.hasParent()) {
					return Integer.valueOf(lhs.getSessionId()).compareTo(rhs.getSessionId());
				}

				// LHS has a parent. LHS root matches RHS. RHS is root.
				if (lhs.hasParent() && !rhs.hasParent() && lhs.getRootSession().getSessionId() == rhs.getSessionId()) {
					return 1;
				} // RHS has a parent. RHS root matches LHS. LHS is root.
				else if (rhs.hasParent() && !lhs.hasParent() && rhs.getRootSession().getSessionId() == lhs.getSessionId()) {
					return -1;
				}

				// Both belong to the same parent. Sort by display name.
				if (lhs.hasParent() && rhs.hasParent() && lhs.getRootSession().getSessionId() == rhs.getRootSession().getSessionId()) {
					// Children of one root with the same display name are ordered by id, so the
					// TreeSet keeps both.
					int byAlias = lhs.getAlias().compareTo(rhs.getAlias());
					return byAlias != 0 ? byAlias : Integer.valueOf(lhs.getSessionId()).compareTo(rhs.getSessionId());
				}

				// Both belong to different parents or LHS is root. Sort by parent.
				if(!lhs.hasParent()) {
					// A root against a child of a different root compares the root's id with the
					// child's root id, which places the child inside its own root's block.
					return Integer.valueOf(lhs.getSessionId()).compareTo(rhs.getRootSession().getSessionId());
				} else if (!rhs.hasParent()) {
					return Integer.valueOf(lhs.getRootSession().getSessionId()).compareTo(rhs.getSessionId());
				}
				// Children of different roots sort by their roots' ids, keeping each family
				// contiguous.
				return Integer.valueOf(lhs.getRootSession().getSessionId()).compareTo(rhs.getRootSession().getSessionId());

			}
		});

		Cursor c = null;
		try {
			// Only usernames are fetched, sorted by name; each is then reloaded in full, which
			// costs one query per account plus one per non-empty parent reference.
			c = database.query(
					"Account",
					new String[]{AccountColumn.USERNAME.getColumnName()},
						null,null,null,null,AccountColumn.USERNAME.getColumnName()
			);

			// The count check guards moveToFirst, so an empty table yields an empty set.
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				while (!c.isAfterLast()){
					// Calling the synchronized getAccount from here is allowed because Java
					// monitors are reentrant on the same instance.
					Session session =  getAccount(c.getString(0));
					if(session != null)
						accounts.add(session);
					c.moveToNext();
				}

			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return accounts;
	}


	/**
	 * Builds a Session from the row with this username. Returns null for a null or empty username,
	 * for no matching row, or after logging an SQLiteException or IllegalStateException.
	 */
	public synchronized Session getAccount(String username){

		Session returnValue = null;
		if (!TextUtils.isEmpty(username)) {
			SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
			builder.setTables("Account");

			net.sqlcipher.Cursor cursor = null;
			try {
				// A null projection selects every column in table order, and the positional isNull
				// checks on display_name and avatar depend on that.
				cursor = builder.query(
						database,
						null,
						"username = ?",
						new String[]{username},
						null,
						null,
						null
				);

				if (cursor != null && cursor.moveToFirst()) {
					// Parse required content.
					String loginUsername = readString(cursor, AccountColumn.DEVICE_ID.getColumnName(), "");
					Session session = new Session(loginUsername);
					// A NULL display_name keeps the alias the new Session already has instead of
					// overwriting it with an empty string.
					String alias = cursor.isNull(AccountColumn.DISPLAY_NAME.getIndex()) ?
							session.getAlias() : readString(cursor, AccountColumn.DISPLAY_NAME.getColumnName(), "");
					session.setAlias(alias);
					session.setUserToken(
							new EncryptedText(
									readString(cursor, AccountColumn.PASSWORD.getColumnName(), ""),
									true
							)
					);
					session.setEmail(readString(cursor, AccountColumn.ACCESS_KEY.getColumnName(), ""));
					session.setExpiryToken(
							new EncryptedText(
									readString(cursor, AccountColumn.SECRET_KEY.getColumnName(), ""),
									true
							)
					);
					session.setApiHost(readString(cursor, AccountColumn.GRID.getColumnName(), ""));
					// The id defaults to -1 only if the column is absent; getAccounts' ordering
					// depends on this id.
					session.setSessionId(readInt(cursor, AccountColumn.ID.getColumnName(), -1));

					// Parse options.
					session.setSettings(new HeaderParameters(readString(cursor, AccountColumn.CAPABILITIES.getColumnName(), "")));
					session.setTimestamp(readLong(cursor, AccountColumn.LAST_REGISTER.getColumnName(), 0L));
					// These fallbacks (10 minutes, pending 0, auth type ordinal 0) apply only when
					// a column is missing from the cursor. The table itself defaults
					// pinlock_timeout to 15.
					session.setPinlockMinutes(readInt(cursor, AccountColumn.PINLOCK_TIMEOUT.getColumnName(), 10));
					session.setPending(readInt(cursor, AccountColumn.IS_TWO_STEP_AUTH.getColumnName(), 0));
					// auth_type holds a Session.AuthType ordinal, so reordering that enum changes
					// what stored rows mean. A value outside its range throws
					// ArrayIndexOutOfBoundsException out of this method.
					session.setAuthType(Session.AuthType.values()[readInt(cursor, AccountColumn.AUTH_TYPE.getColumnName(), 0)]);
					// The allowed auth types are reset to just the stored one.
					HashSet<Session.AuthType> allowedAuthTypes = new HashSet<>();
					allowedAuthTypes.add(session.getAuthType());
					session.setAllowedAuthTypes(allowedAuthTypes);
					// A NULL avatar column gives a null gateway user rather than an empty string.
					session.setGatewayUser(cursor.isNull(AccountColumn.AVATAR.getIndex()) ? null : readString(cursor, AccountColumn.AVATAR.getColumnName(), ""));

					// Parse and clean up username.
					session.setParent(getAccount(readString(cursor, AccountColumn.PARENT_USERNAME.getColumnName(), "")));
					String storedUsername = readString(cursor, AccountColumn.USERNAME.getColumnName(), "");
					// A child's stored username must begin with its root's alias, which is cut
					// off: stored "corpalice" with root alias "corp" becomes "alice". A stored
					// name shorter than the alias makes substring throw.
					session.setUsername(
							session.hasParent() ?
									storedUsername.substring(
											session.getRootSession().getAlias().length(),
											storedUsername.length()
									) :
									storedUsername
					);
					returnValue = session;
				}
			} catch (SQLiteException e) {
				logger.error("Unable to read account " + username, logTag + " * getCredentials");
			} catch (IllegalStateException e) {
				logger.error("Unable to read account " + username, logTag + " * getCredentials");
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		return returnValue;
	}
	
	
	
	/**
	 * Gathers the known int preferences, each with its own default. The pin-lock entry goes
	 * through getPinLockAttempts so its default of 5 applies.
	 */
	public Map<String, Integer> getIntPreferences(){
		Map<String, Integer> intPrefs = new HashMap<String, Integer>();
		intPrefs.put("pin_lock_attempts", getPinLockAttempts());
		intPrefs.put("load_images", getIntPreference("load_images", 1));
		intPrefs.put("on_hold_release", getIntPreference("on_hold_release", 0));
		intPrefs.put("on_hold_reject", getIntPreference("on_hold_reject", 0));
		intPrefs.put("auto_saving_attach", getIntPreference("auto_saving_attach", 0));
		intPrefs.put("sync_with_local_contacts", getIntPreference("sync_with_local_contacts", -1));
		intPrefs.put("isTablet", getIntPreference("isTablet", 0));
		return intPrefs;
	}

	/**
	 * Both long preferences fall back to -1 when absent or unparsable.
	 */
	public Map<String, Long> getLongPreferences(){
		Map<String, Long> longPrefs = new HashMap<String, Long>();
		longPrefs.put("pin_lock_block_time", getPinLockBlockTime());
		longPrefs.put("lastAccess", getLongPreference("lastAccess", -1L));
		return longPrefs;
	}

	/**
	 * pin_lock_code and auto_saving_location map to null when unset; HashMap keeps null values, so
	 * callers must check them.
	 */
	public Map<String, String> getStringPreferences(){
		Map<String, String> stringPrefs = new HashMap<String, String>();
		stringPrefs.put("default_user", getStringPreference("default_user",""));
		stringPrefs.put("pin_lock_code", getStringPreference("pin_lock_code",null));
		stringPrefs.put("auto_saving_location",getStringPreference("auto_saving_location",null));
		return stringPrefs;
	}

	/**
	 * Do not use this method to check pin lock attempts number, use {@link #getPinLockAttempts()} instead.
	 * @param key
	 *                  preferences key.
	 * @param defaultValue
	 *                  default value.
	 * @return int value of the preference.
	 */
	private synchronized int getIntPreference(String key, int defaultValue) {
		// Starts at the default and changes only when the row exists and key_value is non-NULL
		// TEXT that parses as an int. Every other path logs and keeps the default: stored "7"
		// gives 7, while "7a" logs the parse failure and returns the default.
		int returnValue = defaultValue;

		Cursor c = null;
		try {
			// key_name is UNIQUE, so at most one row matches and only the first is read.
			c = database.query(
					"User_Preferences",
					new String[]{
							"key_name",
							"key_value"
					},
					"key_name = ?",
					new String[]{key},
					null,
					null,
					null
			);

			if (c != null && c.moveToFirst()) {
				int columnIndex = c.getColumnIndex("key_value");
				if (-1 != columnIndex) {
					if (!c.isNull(columnIndex)) {
						int columnType = c.getType(columnIndex);
						// Only the TEXT storage class is accepted. The key_value column's TEXT
						// affinity stores numbers written to it as text, so numeric writes still
						// pass this check.
						if (Cursor.FIELD_TYPE_STRING == columnType) {
							String temp = c.getString(columnIndex);
							// An empty string keeps the default without logging anything.
							if (null != temp && temp.length() > 0) {
								try {
									returnValue = Integer.parseInt(temp);
								} catch (NumberFormatException e) {
									logger.errorWithThrowable("Bad field value for preference int: " + temp, logTag, e);
								}
							}
						} else {
							logger.error("Bad column type for preference int: " + columnType, logTag);
						}
					} else {
						logger.error("Empty column for preference int", logTag);
					}
				} else {
					logger.error("preference int column index not found", logTag);
				}

			} else {
				logger.debug("preference int seems to not exist in the database", logTag);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return returnValue;
	}

	/**
	 * Uses the same lookup and fallback rules as getIntPreference but parses with Long.parseLong;
	 * out-of-range digits fail to parse and keep the default.
	 */
	private synchronized long getLongPreference(String key, long defaultValue) {
		long returnValue = defaultValue;

		Cursor c = null;
		try {
			c = database.query(
					"User_Preferences",
					new String[]{
							"key_name",
							"key_value"
					},
					"key_name = ?",
					new String[]{key},
					null,
					null,
					null
			);

			if (c != null && c.moveToFirst()) {
				int columnIndex = c.getColumnIndex("key_value");
				if (-1 != columnIndex) {
					if (!c.isNull(columnIndex)) {
						int columnType = c.getType(columnIndex);
						if (Cursor.FIELD_TYPE_STRING == columnType) {
							String temp = c.getString(columnIndex);
							if (null != temp && temp.length() > 0) {
								try {
									returnValue = Long.parseLong(temp);
								} catch (NumberFormatException e) {
									logger.errorWithThrowable("Bad field value for preference long: " + temp, logTag, e);
								}
							}
						} else {
							logger.error("Bad column type for preference long: " + columnType, logTag);
						}
					} else {
						logger.error("Empty column for preference long", logTag);
					}
				} else {
					logger.error("preference long column index not found", logTag);
				}

			} else {
				logger.debug("preference long seems to not exist in the database", logTag);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return returnValue;
	}

	/**
	 * Uses the same lookup as the numeric readers but returns the TEXT value unparsed, including
	 * an empty string. A NULL value, a non-text type or a missing row yields defaultValue.
	 */
	private synchronized String getStringPreference(String key, String defaultValue) {
		String returnValue = defaultValue;

		Cursor c = null;
		try {
			c = database.query(
					"User_Preferences",
					new String[]{
							"key_name",
							"key_value"
					},
					"key_name = ?",
					new String[]{key},
					null,
					null,
					null
			);

			if (c != null && c.moveToFirst()) {
				int columnIndex = c.getColumnIndex("key_value");
				if (-1 != columnIndex) {
					if (!c.isNull(columnIndex)) {
						int columnType = c.getType(columnIndex);
						if (Cursor.FIELD_TYPE_STRING == columnType) {
							returnValue = c.getString(columnIndex);
						} else {
							logger.error("Bad column type for preference string: " + columnType, logTag);
						}
					} else {
						logger.error("Empty column for preference string", logTag);
					}
				} else {
					logger.error("preference string column index not found", logTag);
				}

			} else {
				logger.debug("preference string seems to not exist in the database:"+key, logTag);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return returnValue;
	}

	/**
	 * Defaults to 5 attempts when no preference is stored.
	 */
	public synchronized int getPinLockAttempts() {
		return getIntPreference("pin_lock_attempts", 5);
	}

	/**
	 * Defaults to -1 when no block time is stored.
	 */
	public synchronized long getPinLockBlockTime(){
		return getLongPreference("pin_lock_block_time",-1);
	}

	/**
	 * Returns a new EncryptedText on each call; when no code is stored it wraps null rather than
	 * returning null.
	 */
	public synchronized ProtectedText getPinLockCode(){
		return new EncryptedText(getStringPreference("pin_lock_code",null),true);
	}

	/**
	 * Creates both tables on first open. key_value is TEXT NOT NULL, which is why the numeric
	 * preference readers parse strings.
	 */
	@Override
	public synchronized void onCreate(SQLiteDatabase sqLiteDatabase) {

		// Column order here must follow the AccountColumn indexes for ID through PARENT_USERNAME,
		// because getAccount reads some columns by position.
		sqLiteDatabase.execSQL("CREATE TABLE Account"
				+" ( "
				+AccountColumn.ID.getColumnName() + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+AccountColumn.USERNAME.getColumnName() +" TEXT UNIQUE NOT NULL,"
				+AccountColumn.DISPLAY_NAME.getColumnName()+" TEXT,"
				+AccountColumn.PASSWORD.getColumnName()+" TEXT ,"
				+AccountColumn.ACCESS_KEY.getColumnName()+" TEXT,"
				+AccountColumn.SECRET_KEY.getColumnName()+" TEXT,"
				+AccountColumn.GRID.getColumnName()+" TEXT,"
				+AccountColumn.DEVICE_ID.getColumnName()+" TEXT,"
				+AccountColumn.AUTH_TYPE.getColumnName()+" INT,"
				+AccountColumn.AVATAR.getColumnName()+" TEXT,"
				+AccountColumn.CAPABILITIES.getColumnName()+" TEXT,"
				+AccountColumn.LAST_REGISTER.getColumnName()+" NUMERIC DEFAULT 0,"
				+AccountColumn.PINLOCK_TIMEOUT.getColumnName()+" INT DEFAULT 15,"
				+AccountColumn.IS_TWO_STEP_AUTH.getColumnName()+" INT DEFAULT 0,"
				+AccountColumn.PARENT_USERNAME.getColumnName()+" TEXT);");


		sqLiteDatabase.execSQL(
				 "CREATE TABLE "
		+"User_Preferences" + " ( "
		+"id"+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
		+"key_name"+" TEXT UNIQUE NOT NULL,"
		+"key_value"+" TEXT NOT NULL);"
		);
	}

	/**
	 * Discards every stored account and preference instead of migrating. Since the constructor
	 * passes version 1, this runs only if that number is raised.
	 */
	@Override
	public synchronized void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
	 
		sqLiteDatabase.execSQL("DROP TABLE IF EXISTS "+ "Account");
		sqLiteDatabase.execSQL("DROP TABLE IF EXISTS "+ "User_Preferences");
		
		// Rebuilding through onCreate leaves an empty schema at the new version.
		this.onCreate(sqLiteDatabase);
	}
}
