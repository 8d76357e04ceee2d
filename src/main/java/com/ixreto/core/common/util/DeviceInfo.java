package com.ixreto.core.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.ixreto.android.uem2.session.MailAccount;
import com.ixreto.android.uem2.model.account.Entity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;
import java.util.UUID;

/**
 * Utility class defining set of helper functions for device info data
 */
public class DeviceInfo {

    public static String archiveFolderPreference = "preference_archive_folder_display";
    public static String includeDeletedFoldersPreference = "include_deleted_folders";

    private static DeviceInfo instance;

    /**
     * Preference file and key that hold the generated device id. Renaming either makes every
     * install generate a new id.
     */
    private String prefsName = "IXRETO_DEVICE_ID";
    private String deviceIdKey = "preference_unique_device_id";

    private DeviceInfo() {

    }

    /**
     * Created on the first call and reused afterwards. The instance holds only constant key names.
     */
    public static DeviceInfo getInstance() {
        if (instance == null) {
            instance = new DeviceInfo();
        }
        return instance;
    }

    /**
     * Maps an API host to a webmail base URL. A host containing "qa-api" is checked first and wins
     * over the exact matches. A null or unrecognised host falls through to the last URL.
     */
    private String regionToWebmailUrl(final String serverHost) {
        return serverHost != null && serverHost.contains("qa-api")
                ? "https://dev-server.internal.example:8045"
                : "alpha.mailhost.example".equals(serverHost) ? "https://dev-server.internal.example:8045"
                : "us-api.mailhost.example".equals(serverHost) ? "https://webmail-us.mailhost.example"
                : "de-api.mailhost.example".equals(serverHost) ? "https://webmail-de.mailhost.example"
                : "au-api.mailhost.example".equals(serverHost) ? "https://webmail-au.mailhost.example"
                : "jer-api.mailhost.example".equals(serverHost) ? "https://webmail.offshore-mailhost.example"
                : "za-api.mailhost.example".equals(serverHost) ? "https://webmail-za.mailhost.example"
                : "https://webmail-uk.mailhost.example";
    }

    /**
     * Checks if device is not blackberry.
     *
     * @return true if device is not blackberry
     */
    public static boolean isNotBlackberry() {
        // compareTo returns 0 only for an exact, case-sensitive match, so any other spelling
        // counts as not "RIM".
        return Build.MANUFACTURER.compareTo("RIM") != 0;
    }

    /**
     * Gets hardware.
     *
     * @return the hardware
     */
    public String getHardware() {
        return Build.HARDWARE;
    }

    /**
     * Gets unique device id.
     *
     * @param context the application context
     * @return the unique device id string for the application on the device. Executed only once and then persisted in unique shared prefs.
     */
    public String getDeviceId(final Context context) {

        // Returns null when there is no context or no preferences. Otherwise it returns the same
        // id on every call once the id is stored.
        if (context != null) {
            final SharedPreferences sharedPrefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            if (sharedPrefs != null) {

                // The empty default lets the check below treat a missing value and an empty stored
                // value the same way.
                String deviceId = sharedPrefs.getString(deviceIdKey, "");

                // check if id already exists
                if (deviceId != null && !deviceId.isEmpty()) {
                    return deviceId;
                }

                // create new device id
                deviceId = UUID.randomUUID().toString();

                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString(deviceIdKey, deviceId);
                // commit() writes synchronously, so the id is stored before it is returned and
                // later calls read it back.
                editor.commit();

                return deviceId;

            } else {
                return null;
            }

        } else {
            return null;
        }

    }

    public String getLanguage2() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Detect Webmail server URL from the account server or, if not set, from the server region (for offshore accounts).
     *
     * @param session Application active session.
     * @return Server URL where users can log in directly to Webmail
     */
    public String getWebmailUrl(final Entity session) {
        String serverUrl;

        if (session != null) {
            // Any non-null Entity must be a MailAccount, or this cast throws ClassCastException.
            final MailAccount account = (MailAccount) session;
            serverUrl = account.getServer();

            // A server set on the account takes priority. The region mapping is used only when
            // that server is null or empty.
            if (serverUrl == null || serverUrl.length() <= 0) {
                serverUrl = regionToWebmailUrl(account.getServerHost());
            }
        } else {
            // With no session, this is the same URL an unknown region gets.
            serverUrl = "https://webmail-uk.mailhost.example";
        }

        return serverUrl;
    }

    /**
     * Gets manufacturer.
     *
     * @return the manufacturer
     */
    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * Gets model.
     *
     * @return the model
     */
    public String getModel() {
        return Build.MODEL;
    }

    /**
     * Gets os version.
     *
     * @return the os version
     */
    public String getOsVersion() {

        // On "RIM" devices the release is read from a system file. If the file is missing or
        // unreadable, the platform release string is used instead.
        if (isNotBlackberry()) {
            return Build.VERSION.RELEASE;
        } else {
            String release = "";
            FileInputStream fIn = null;
            try {
                File myFile = new File("/etc/os.version");
                fIn = new FileInputStream(myFile);
                int sz = fIn.available();
                byte[] buffer = new byte[sz];
                while (fIn.read(buffer) != -1) {
                    release += new String(buffer, "UTF-8");
                }
            } catch (FileNotFoundException e) {
                release = Build.VERSION.RELEASE;
            } catch (IOException e) {
                release = Build.VERSION.RELEASE;
            } finally {
                if (fIn != null) {
                    try {
                        fIn.close();
                    } catch (IOException e) {
                        // A failed close is only logged; whatever was read is still returned.
                        Log.e("Appdefine", "Error in closing stream: " + e.getMessage());
                    }
                }
            }

            return release;
        }

    }

    /**
     * Gets app version.
     *
     * @param context the application context
     * @return the app version
     */
    public String getAppVersion(final Context context) {

        if (context != null) {
            // get app version
            final PackageManager pkg = context.getPackageManager();
            PackageInfo packageInfo;
            try {
                packageInfo = pkg.getPackageInfo(context.getPackageName(), 0);
                if (isNotBlackberry()) {
                    // Pads the version to four dot-separated parts, with the version code last.
                    // Name 2.3.1 with code 45 gives 2.3.1.45. Name 2.3 with code 45 gives
                    // 2.3.0.45.
                    if (packageInfo.versionName.matches("[0-9]+\\.[0-9]+\\.[0-9]+")) {
                        return packageInfo.versionName + "." + packageInfo.versionCode;
                    } else {
                        return packageInfo.versionName + ".0." + packageInfo.versionCode;
                    }
                } else {
                    // Here the version name is returned without the version code.
                    return packageInfo.versionName;
                }

            } catch (final PackageManager.NameNotFoundException e) {
                // Failures return an empty string, never null.
                return "";
            }
        } else {
            return "";
        }
    }
}
