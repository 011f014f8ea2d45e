// Stand-in for the host platform's logger (com.konylabs is served by no registry): writes to android.util.Log.
package com.konylabs.api.util;

import android.util.Log;

public class x {
	public void c(int level, String tag, String message) {
		if (level == 2) {
			Log.e(tag, message);
		} else {
			Log.d(tag, message);
		}
	}
}
