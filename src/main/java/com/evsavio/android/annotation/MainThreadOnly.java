package com.evsavio.android.annotation;

/**
 * Declares no retention, so it defaults to CLASS and cannot be seen through reflection at run
 * time.
 */
public @interface MainThreadOnly {
}
