package com.evsavio.android.content;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Method;

public class ContentUtils {
	/**
	 * Never blocks the main thread on disk: there it uses apply(), or commit() on a new thread if
	 * apply fails. On any other thread it commits directly.
	 */
	public static void writeSharedPreferences(final SharedPreferences.Editor editor) {
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			boolean fallbackOnCommit = true;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				// If we're running this method in the main UI thread, then we should execute the commit in another thread,
				// unless we have a simple way to just call an asynchronous commit method.
				try {
					// Looking up apply by reflection keeps this linking on older APIs. Any failure
					// leaves fallbackOnCommit true.
					Method applyMethod = SharedPreferences.Editor.class.getMethod("apply");
					applyMethod.invoke(editor);
					fallbackOnCommit = false;
				}
				catch (Throwable t) {
					Log.w("ContentUtils", "Error invoking apply method on persistent data, falling back to commit", t);
				}
			}
			
			if (fallbackOnCommit) {
				Thread saveThread = new Thread() {
					@Override
					public void run() {
						editor.commit();
					}
				};
				saveThread.start();
			}
		}
		else {
			// If we're running in a background thread, we can just do a normal commit.
			editor.commit();
		}
	}
}
