// Stand-in for net.deepos.android, which no registry serves: only the members this module calls.
package net.deepos.android.common;

public class UtilStr {
	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}
}
