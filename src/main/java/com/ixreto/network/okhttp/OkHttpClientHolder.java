/*
 * Holds a single OkHttpClient created when the class loads and returned by getClient.
 */
package com.ixreto.network.okhttp;

import okhttp3.OkHttpClient;

public class OkHttpClientHolder
{

	private static OkHttpClient client = new OkHttpClient();

	public static OkHttpClient getClient()
	{
		return client;
	}

}
