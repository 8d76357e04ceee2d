/*
 * Stores user accounts in a SQLCipher-encrypted table, UserAccountNew, keyed by a username; for a
 * child account this is the parent username followed by the child's own key. Reads go through
 * queryAccount, which looks up one row case-insensitively and lets AccountMapper fill the entity.
 * List loads first collect usernames with a cursor, close it, then query each account in turn.
 * Writes replace rows by username, and deletes remove an account together with rows naming it as
 * parent. onUpgrade carries rows forward by reading them into memory, recreating the table and
 * saving them again.
 */
package com.ixreto.account.database;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.Base64;
import android.util.Pair;

import com.ixreto.account.database.crypto.KeyStoreManager;
import com.ixreto.android.uem2.model.account.AuthType;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.android.uem2.session.MailAccount;
import com.ixreto.android.uem2.session.TokenSession;
import com.ixreto.cache.search.AccountMapper;
import com.ixreto.db.cipher.CursorValues;
import com.ixreto.db.cipher.DatabaseOpener;
import com.ixreto.keyboard.DateTimeHelper;
import com.ixreto.logging.LogManager;
import com.ixreto.logging.Logger;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

public class UserAccountDatabase extends SQLiteOpenHelper implements LastUpdatedProvider {

	private final String logTag = "ANDROID_m_u";

	/**
	 * Static selection-argument array shared by every query and delete here; loadRootAccounts also
	 * uses it as a projection. Each user writes element 0 just before its call.
	 */
	private static String[] usernameArgs = new String[1];
	private final SQLiteDatabase database;
	private final Context context;

	private static UserAccountDatabase instance = null;
    private Logger logger = LogManager.getLogger();

	private UserAccountDatabase(final Context context) {
		super(context, "ixretoUserAccount.db", null,
                6, new SQLiteDatabaseHook() {

			@Override
			public void preKey(final SQLiteDatabase database) {
				// Applied before the key, so this file is opened with 4000 key-derivation
				// iterations.
				database.rawExecSQL("PRAGMA kdf_iter = 4000");
			}

			@Override
			public void postKey(final SQLiteDatabase database) {
				// empty block
			}
        });

		// The superclass constructor has already received the context, but a null one still ends
		// construction with IllegalStateException.
		if (context == null) {
			throw new IllegalStateException("database ixretoUserAccount.db opening failed. App context null");
		}

		this.context = context.getApplicationContext();

		// Opening eagerly means construction fails with IllegalStateException rather than yielding
		// an instance without a database.
		this.database = DatabaseOpener.openDatabase(this.context, this, "ixretoUserAccount.db", logger, logTag);

		if (this.database == null) {
			throw new IllegalStateException("database ixretoUserAccount.db opening failed");
		}
		logger.debug("database path " + this.database.getPath(), logTag);
	}

	public static void closeInstance() {
		if (null != instance) {
			instance.close();
			instance = null;
		}
	}

	/**
	 * Accounts are read into memory first because createTables drops the legacy UserAccount table
	 * they come from. Each is then saved in the new table's format through AccountMapper.
	 */
	private void migrateLegacyAccounts(SQLiteDatabase database) {
		List<Entity> legacyAccountEntityList = new ArrayList<>();
		readLegacyAccounts(database, legacyAccountEntityList);
		createTables(database);
		for (Entity account : legacyAccountEntityList) {
			saveAccount(database, account);
		}
	}

	public static UserAccountDatabase getInstance(Context context) {
		// Returns null when nothing has been built and the context is null. After that, the first
		// instance is reused until closeInstance clears it.
		if (instance == null && context != null) {
			instance = new UserAccountDatabase(context.getApplicationContext());
		}
		return instance;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void rekeyDatabase(SQLiteDatabase database, KeyStoreManager keyStoreManager) {
		char[] password = keyStoreManager.getDatabaseKey();

		database.rawExecSQL(String.format("PRAGMA rekey = \"%s\";", Base64.encodeToString(String.valueOf(password).getBytes(), Base64.DEFAULT)));
		keyStoreManager.wipe(password);
	}

	private Entity queryAccount(SQLiteDatabase database, Entity newAccount) {
		Entity accountEntity = null;

		if (newAccount != null) {
			// child accounts are stored under the parent username followed by their own key
			String username = "";
			if (newAccount instanceof TokenSession) {
				username += ((TokenSession) newAccount).getToken();

			}
			// Example: token "parent" and key "child" give "parentchild", while a MailAccount uses
			// its key alone.
			username += newAccount.getKey();

			Cursor cursor = null;
			usernameArgs[0] = username;
			try {
				// COLLATE NOCASE makes the match case-insensitive. The limit of 1 and fillAccount
				// decide what comes back, including when no row exists.
				cursor = database.query("UserAccountNew", null, "username = ? COLLATE NOCASE", usernameArgs, null, null, null, "1");
				accountEntity = AccountMapper.fillAccount(cursor, newAccount);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return accountEntity;
	}

	/**
	 * Unlike queryAccount there is no null check, so newAccount must not be null. Legacy values
	 * are copied onto the entity passed in, which is also the object returned.
	 */
	private Entity readLegacyAccount(SQLiteDatabase database, Entity newAccount) {
		Entity accountEntity = null;
		String username = "";
		if (newAccount instanceof TokenSession) {
			username += ((TokenSession) newAccount).getToken();
		}

		username += newAccount.getKey();
		Cursor cursor = null;
		usernameArgs[0] = username;
		try {
			cursor = database.query("UserAccount", null, "username = ? COLLATE NOCASE", usernameArgs, null, null, null, "1");
			if (cursor != null && 1 == cursor.getCount()) {
				cursor.moveToFirst();
				if (!cursor.isAfterLast()) {
					// The column-to-setter pairing below is fixed by this code, for example the
					// password column feeds setClientId and deviceId feeds setPassword. Integer
					// flags become true on any nonzero value, and authenticationType falls back to
					// the EUNKNOWN ordinal.
					if (newAccount instanceof MailAccount) {
						((MailAccount) newAccount).setClientId(CursorValues.getStringOrDefault(cursor, "password", ""));
						((MailAccount) newAccount).setAddress(CursorValues.getStringOrDefault(cursor,"accessKey", ""));
						((MailAccount) newAccount).setLabel(CursorValues.getStringOrDefault(cursor,"secretKey", ""));
						((MailAccount) newAccount).setServerHost(CursorValues.getStringOrDefault(cursor,"grid", ""));
						((MailAccount) newAccount).setTenant(CursorValues.getStringOrDefault(cursor, "regionCode", ""));
						((MailAccount) newAccount).setPassword(CursorValues.getStringOrDefault(cursor, "deviceId", ""));
						((MailAccount) newAccount).setType(CursorValues.getIntOrDefault(cursor, "authenticationType", AuthType.EUNKNOWN.ordinal()));
						((MailAccount) newAccount).setLastSync(DateTimeHelper.parseDate(CursorValues.getStringOrDefault(cursor, "registrationTime", "")));
						((MailAccount) newAccount).setEnabled(CursorValues.getIntOrDefault(cursor, "isTwoStepAuthentication", 0) != 0);
						((MailAccount) newAccount).setFolder(CursorValues.getStringOrDefault(cursor, "customerCode", ""));
						((MailAccount) newAccount).setVerified(CursorValues.getIntOrDefault(cursor, "isPasswordChangeAllowed", 0) != 0);
						newAccount.setTimestamp(DateTimeHelper.parseDate(CursorValues.getStringOrDefault(cursor, "creationTime", "")));
					} else if (newAccount instanceof TokenSession) {
						((TokenSession) newAccount).setToken(CursorValues.getStringOrDefault(cursor, "parentUsername", ""));
						newAccount.setTimestamp(DateTimeHelper.parseDate(CursorValues.getStringOrDefault(cursor, "creationTime", "")));
					}
					accountEntity = newAccount;
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return accountEntity;
	}

	private void readAccounts(SQLiteDatabase database, List<Entity> accountList) {
		// The caller's list is cleared first, so it ends holding only the accounts found in this
		// pass.
		accountList.clear();
		userColumns[0] = "username";
		userColumns[1] = "parentUsername";

		List<Pair<String, String>> nameList = new ArrayList<>();
		Cursor cursor = null;
		try {
			// Only username and parentUsername are fetched here. Full rows are read later through
			// queryAccount, after this cursor is closed.
			cursor = database.query("UserAccountNew", userColumns, null, null, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					String key = CursorValues.getStringOrDefault(cursor,"username", "");
					// Rows with an empty username are skipped.
					if (key != null && key.length() > 0) {
						String value = CursorValues.getStringOrDefault(cursor, "parentUsername","");
						nameList.add(new Pair<>(key, value));
					}
					cursor.moveToNext();
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		for (Pair<String, String> key : nameList) {
			Entity accountEntity = null;
			// a child row's username starts with its parent username
			if (key.second != null && key.second.length() > 0) {
				// Strips the parent prefix to recover the child's own key: username "parentchild"
				// with parent "parent" yields "child", which queryAccount joins back into the
				// stored username.
				String username = key.first.substring(key.second.length());
				accountEntity  = new TokenSession(username);
				((TokenSession) accountEntity).setToken(key.second);
			} else {
				accountEntity = new MailAccount(key.first);
			}

			// Accounts for which queryAccount returns null are left out of the list.
			accountEntity = queryAccount(database, accountEntity);
			if (accountEntity != null) {
				accountList.add(accountEntity);
			}
		}
	}



	/**
	 * Both tables are dropped, so every caller loses all stored accounts unless it read them into
	 * memory beforehand.
	 */
	private static void createTables(SQLiteDatabase database) {

		database.execSQL("DROP TABLE IF EXISTS UserAccount");
		database.execSQL("DROP TABLE IF EXISTS UserAccountNew");
		database.execSQL("CREATE TABLE IF NOT EXISTS UserAccountNew ( username TEXT PRIMARY KEY, password TEXT, accessKey TEXT, secretKey TEXT, grid TEXT, regionCode TEXT, deviceId TEXT, authenticationType INT, registrationTime TEXT, isTwoStepAuthentication INT, customerCode TEXT, parentUsername TEXT, creationTime TEXT NOT NULL, isPasswordChangeAllowed INT, webClientUri TEXT, isAccessKeyInvalid INT);");
	}

	private long saveAccount(final SQLiteDatabase database, Entity account) {
		// replace removes any row with the same username primary key before inserting, and returns
		// the new row id, or -1 on error.
		return database.replace("UserAccountNew", null, AccountMapper.toContentValues(account));
	}

	/**
	 * Stores the account, replacing any row with the same username.
	 */
	@Override
	public long getLastUpdatedMillis(Entity account) {
		// The returned long is the row id from saveAccount, not a time value.
		return saveAccount(database, account);
	}

	public void deleteMainAccount(Entity newAccount) {
		if (newAccount instanceof MailAccount) {
			String username = newAccount.getKey();
			usernameArgs[0] = username;
			// Rows naming this account as parent, its child accounts, are removed before its own
			// row; both matches ignore case.
			database.delete("UserAccountNew", "parentUsername = ? COLLATE NOCASE", usernameArgs);
			database.delete("UserAccountNew", "username = ? COLLATE NOCASE", usernameArgs);
		}
	}

	public void deleteChildAccount(Entity newAccount) {
		if (newAccount instanceof TokenSession) {
			// The full stored username, the parent token plus the key, is used both to find
			// children by parentUsername and to find the row itself.
			String username = ((TokenSession) newAccount).getToken();
			username += newAccount.getKey();
			usernameArgs[0] = username;
			database.delete("UserAccountNew", "parentUsername = ? COLLATE NOCASE", usernameArgs);
			database.delete("UserAccountNew", "username = ? COLLATE NOCASE", usernameArgs);
		}
	}

	public Entity getAccount(Entity key) {
		return queryAccount(database, key);
	}

	public void loadAllAccounts(List<Entity> accountList) {
		readAccounts(database, accountList);
	}

	/**
	 * Projection array shared by readAccounts and readLegacyAccounts; both set its two entries
	 * before each query.
	 */
	private static String[] userColumns = new String[2];

	/**
	 * Follows the same two-phase walk as readAccounts but over the legacy UserAccount table, with
	 * readLegacyAccount filling each entity from that table's columns.
	 */
	public void readLegacyAccounts(SQLiteDatabase database, List<Entity> accountList) {
		accountList.clear();
		userColumns[0] = "username";
		userColumns[1] = "parentUsername";

		List<Pair<String, String>> nameList = new ArrayList<>();
		Cursor cursor = null;
		try {
			cursor = database.query("UserAccount", userColumns, null, null, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					String key = CursorValues.getStringOrDefault(cursor, "username", "");
					if (key != null && key.length() > 0) {
						String value = CursorValues.getStringOrDefault(cursor, "parentUsername", "");
						nameList.add(new Pair<>(key, value));
					}
					cursor.moveToNext();
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		for (Pair<String, String> key : nameList) {
			Entity accountEntity = null;
			if (key.second != null && key.second.length() > 0) {
				String username = key.first.substring(key.second.length());
				accountEntity  = new TokenSession(username);
				((TokenSession) accountEntity).setToken(key.second);
			} else {
				accountEntity = new MailAccount(key.first);
			}

			accountEntity = readLegacyAccount(database, accountEntity);
			if (accountEntity != null) {
				accountList.add(accountEntity);
			}
		}
	}

	public void loadRootAccounts(List<Entity> accountList) {
		accountList.clear();
		// usernameArgs serves as the projection here. queryAccount later overwrites element 0 as a
		// selection argument, but only after this cursor is closed.
		usernameArgs[0] = "username";

		List<String> keyList = new ArrayList<>();
		Cursor cursor = null;
		try {
			// Root accounts are rows with a null or empty parentUsername.
			cursor = database.query("UserAccountNew", usernameArgs, "((parentUsername ISNULL) OR (parentUsername = ''))", null, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					String key = CursorValues.getStringOrDefault(cursor, "username","");
					// Unlike readAccounts, empty usernames are not filtered out here.
					keyList.add(key);
					cursor.moveToNext();
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		for (String key : keyList) {
			MailAccount mailAccount = new MailAccount(key);
			Entity accountEntity = queryAccount(database, mailAccount);
			if (accountEntity != null) {
				accountList.add(accountEntity);
			}
		}
	}

	/**
	 * Drops and recreates the table, removing every stored account.
	 */
	public void resetTables() {
		createTables(database);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		createTables(database);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		logger.debug("onUpgrade old " + oldVersion + " new " + newVersion, logTag);
		KeyStoreManager keyStoreManager = KeyStoreManager.getInstance(context);

		// Versions 1 to 3 are rekeyed first, then moved out of UserAccount.
		// Versions 4 and 5 are read and rewritten through a fresh UserAccountNew. Any other old
		// version starts empty.
		if (oldVersion == 1 || oldVersion == 2 || oldVersion == 3) {
			// Rekeying happens before migrateLegacyAccounts reads the legacy table.
			rekeyDatabase(database, keyStoreManager);
			logger.debug("database password switched to new secured encryption for old DB version" + oldVersion, logTag);
			migrateLegacyAccounts(database);
		} else if (oldVersion == 4 || oldVersion == 5) {
			// Held in memory because createTables drops UserAccountNew before the accounts are
			// saved back.
			List<Entity> legacyAccountEntityList = new ArrayList<>();
			readAccounts(database, legacyAccountEntityList);
			createTables(database);
			for (Entity account : legacyAccountEntityList) {
				saveAccount(database, account);
			}
		} else {
			createTables(database);
		}
	}
}
