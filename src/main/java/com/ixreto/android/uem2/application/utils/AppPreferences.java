/*
 * Reads and sets boolean flags kept in the private shared preferences file named KEY_PREFERENCE.
 * Instance methods go through a single process-wide object built by getInstance, whose constructor
 * also loads the sqlcipher native libraries unless the platform is EGood. The first-account flag
 * uses static methods that take a context directly, so they work without that object. Every flag
 * reads as false until set, and the instance setters can only write true, so none of them clears a
 * flag.
 */
package com.ixreto.android.uem2.application.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixreto.AppConstants;
import com.ixreto.device.DevicePlatform;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Consolidation point for settings preferences.
 * This class also gets the context to load
 * the <i>sqlcipher</i> library.
 */
public class AppPreferences
{
	/**
	 * Built once by the first getInstance call and kept for the life of the process.
	 */
	private static AppPreferences instance = null;
	private Context context = null;

	private AppPreferences(Context context)
	{
		// The sqlcipher native libraries are loaded only when the platform is not EGood.
		if(AppConstants.platform != DevicePlatform.EGood)
		{
			SQLiteDatabase.loadLibs(context);
		}
		this.context = context;
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance; after that the context
	 * argument is ignored and the first context stays in use.
	 */
	public static synchronized AppPreferences getInstance(Context context)
	{
		if (instance == null)
			instance = new AppPreferences(context);
		return instance;
	}

	/**
	 * Reads false when the flag was never written.
	 */
	public static boolean isFirstAccountAdded(Context context){
		SharedPreferences pref = context.getSharedPreferences("KEY_PREFERENCE", Context.MODE_PRIVATE);
		return pref.getBoolean("ADD_FIRST_ACCOUNT", false);
	}

	public static void setFirstAccountAdded(Context context, boolean val){
		SharedPreferences pref = context.getSharedPreferences("KEY_PREFERENCE", Context.MODE_PRIVATE);
		// commit writes synchronously, and its success result is discarded.
		pref.edit().putBoolean("ADD_FIRST_ACCOUNT", val).commit();
	}

	public boolean isImagesIndividuallyEncrypted()
	{
		SharedPreferences sp = context.getSharedPreferences("KEY_PREFERENCE", Context.MODE_PRIVATE);
		return sp.getBoolean("IMAGES_ARE_INDIVIDUALLY_ENCRYPTED", false);
	}

	public boolean isBbDynamicsStorage()
	{
		SharedPreferences sp = context.getSharedPreferences("KEY_PREFERENCE", Context.MODE_PRIVATE);
		return sp.getBoolean("BB_DYNAMICS_STORAGE", false);
	}

	public boolean isDatabaseConverted()
	{
		SharedPreferences sp = context.getSharedPreferences("KEY_PREFERENCE", Context.MODE_PRIVATE);
		return sp.getBoolean("DATABASE_IS_CONVERTED", false);
	}

	public boolean isCachingEnabled()
	{
		SharedPreferences sp = context.getSharedPreferences("KEY_PREFERENCE", Context.MODE_PRIVATE);
		return sp.getBoolean("DATABASE_ENABLES_CACHING_MECHANISM", false);
	}

	public boolean isEncryptionUsesKeystore()
	{
		SharedPreferences sp = context.getSharedPreferences("KEY_PREFERENCE", Context.MODE_PRIVATE);
		return sp.getBoolean("ENCRYPTION_USES_KEYSTORE", false);
	}

	public boolean isRootProofFileEncryption()
	{
		SharedPreferences sp = context.getSharedPreferences("KEY_PREFERENCE", Context.MODE_PRIVATE);
		return sp.getBoolean("ROOT_PROOF_FILE_ENCRYPTION", false);
	}

	/**
	 * Sets the flag to true and commits synchronously; nothing in this class resets it to false.
	 */
	public void setImagesIndividuallyEncrypted()
	{
		context.getSharedPreferences("KEY_PREFERENCE", Context.MODE_PRIVATE)
				.edit()
				.putBoolean("IMAGES_ARE_INDIVIDUALLY_ENCRYPTED", true)
				.commit();
	}

	public void setBbDynamicsStorage()
	{
		context.getSharedPreferences("KEY_PREFERENCE", Context.MODE_PRIVATE)
				.edit()
				.putBoolean("BB_DYNAMICS_STORAGE", true)
				.commit();
	}

	public void setDatabaseConverted()
	{
		context.getSharedPreferences("KEY_PREFERENCE", Context.MODE_PRIVATE)
				.edit()
				.putBoolean("DATABASE_IS_CONVERTED", true)
				.commit();
	}

	public void setCachingEnabled()
	{
		context.getSharedPreferences("KEY_PREFERENCE", Context.MODE_PRIVATE)
				.edit()
				.putBoolean("DATABASE_ENABLES_CACHING_MECHANISM", true)
				.commit();
	}


	public void setEncryptionUsesKeystore() {
		context.getSharedPreferences("KEY_PREFERENCE", Context.MODE_PRIVATE)
				.edit()
				.putBoolean("ENCRYPTION_USES_KEYSTORE", true)
				.commit();
	}

	public void setRootProofFileEncryption() {
		context.getSharedPreferences("KEY_PREFERENCE", Context.MODE_PRIVATE)
				.edit()
				.putBoolean("ROOT_PROOF_FILE_ENCRYPTION", true)
				.commit();
	}
}
