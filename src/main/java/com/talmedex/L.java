/*
 * Debug logging wrapper that drops every message while DEBUG is false.
 */
package com.talmedex;

import android.util.Log;

public class L {
	private static final boolean DEBUG = false;

	public static final void d(String tag, String msg) {
		if (DEBUG) Log.d(tag, msg);
	}
}
