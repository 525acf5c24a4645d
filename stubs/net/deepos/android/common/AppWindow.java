// Stand-in for net.deepos.android, which no registry serves: only the members this module calls.
package net.deepos.android.common;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class AppWindow {
	/** Hides the soft keyboard shown for view. */
	public static void closeKeyBoard(Context context, View view) {
		InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
