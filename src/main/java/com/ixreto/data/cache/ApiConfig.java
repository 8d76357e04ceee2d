/*
 * Keeps the API host, transfer protocol and two refresh intervals in static fields that the
 * setters may overwrite at any time. Each getter returns the stored value only when
 * BuildFlags.isQaBuild is set. Other builds always get the fixed defaults, so overrides have no
 * effect there.
 */
package com.ixreto.data.cache;

import com.ixreto.secure.text.BuildFlags;

public class ApiConfig {

    private static String serverGrid = "api.ixreto.com";
    private static String transferProtocol = "https://";
    private static long registerInterval = BuildFlags.twentyFourHourInterval;
    private static long exchangeFolderInterval = BuildFlags.oneHourInterval;

    public static void setExchangeFolderInterval(long exchangeFolderInterval) {
        ApiConfig.exchangeFolderInterval = exchangeFolderInterval;
    }

    public static void setRegisterInterval(long registerInterval) {
        ApiConfig.registerInterval = registerInterval;
    }

    public static void setServerGrid(String serverGrid) {
        ApiConfig.serverGrid = serverGrid;
    }

    public static void setTransferProtocol(String transferProtocol) {
        ApiConfig.transferProtocol = transferProtocol;
    }

    /**
     * Get exchange folder interval (prefers configuration file)
     *
     * @return - long
     */
    public static long getExchangeFolderInterval() {
        // In a non-QA build a value passed to the setter is ignored, and callers comparing cache
        // age get the one-hour default.
        return BuildFlags.isQaBuild ? exchangeFolderInterval : BuildFlags.oneHourInterval;
    }

    /**
     * Get register interval (prefers configuration file)
     *
     * @return - long
     */
    public static long getRegisterInterval() {
        return BuildFlags.isQaBuild ? registerInterval : BuildFlags.twentyFourHourInterval;
    }

    /**
     * Get server grid (prefers configuration file)
     *
     * @return - string
     */
    public static String getServerGrid() {
        return BuildFlags.isQaBuild ? serverGrid : "api.ixreto.com";
    }

    /**
     * Get transfer protocol (prefers configuration file)
     *
     * @return - string
     */
    public static String getTransferProtocol() {
        // In a QA build a null stored protocol still yields the https default.
        return BuildFlags.isQaBuild ? transferProtocol != null ? transferProtocol : "https://" : "https://";
    }

    /**
     * Restores only the host and the register interval; the protocol and the exchange folder
     * interval keep their current values.
     */
    public static void reset() {
        serverGrid = "api.ixreto.com";
        registerInterval = BuildFlags.twentyFourHourInterval;
    }
}
