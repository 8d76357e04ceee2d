/*
 * Abstract source whose single get method returns a PolicySection.
 */
package com.ixreto.android.uem2.application.utils;

public abstract class DataSource {
	public abstract PolicySection get();
}
