package com.obbelia.android;

import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Saves editor changes through Editor.apply() when that method is available,
 * found by reflection, and falls back to commit() otherwise.
 */
public final class EditorCompat {

    /**
     * Looked up once when the class loads; null when Editor has no apply().
     */
    private static final Method applyMethod = findApplyMethod();

    private static Method findApplyMethod() {
        try {
            Class clazz = SharedPreferences.Editor.class;
            return clazz.getMethod("apply");
        } catch (NoSuchMethodException unused) {
            // fall through
        }
        return null;
    }

    /**
     * apply() writes asynchronously and skips commit(). If it cannot be invoked or throws,
     * commit() runs instead.
     */
    public static void applyEditor(SharedPreferences.Editor editor) {
        if (applyMethod != null) {
            try {
                applyMethod.invoke(editor);
                return;
            } catch (InvocationTargetException unused) {
                // fall through
            } catch (IllegalAccessException unused) {
                // fall through
            }
        }
        // commit() writes synchronously on the calling thread.
        editor.commit();
    }
}
