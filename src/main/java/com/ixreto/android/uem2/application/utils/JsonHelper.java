/*
 * Thin wrappers that convert between JSON strings and objects, each call using its own new default
 * Gson instance, so no settings carry between calls.
 */
package com.ixreto.android.uem2.application.utils;

import com.google.gson.Gson;

public abstract class JsonHelper {

    public static <T> T fromJson2(String json, Class<T> clazz) {
        Gson gson = new Gson();
        return gson.fromJson(json, clazz);
    }

    public static String toJson2(Object object) {
        Gson gson = new Gson();
        return gson.toJson(object);
    }
}
