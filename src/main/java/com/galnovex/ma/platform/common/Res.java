package com.galnovex.ma.platform.common;

import android.util.Log;

/**
 * Looks resources up by name in the app's generated R class, so the module needs no R of its own.
 */
public class Res {
	public static int getCompentID(String packageName, String type, String name) {
		try {
			return Class.forName(packageName + ".R$" + type).getField(name).getInt(null);
		} catch (Exception e) {
			Log.e("Res", "no resource " + type + "/" + name + " in " + packageName, e);
			return 0;
		}
	}
}
