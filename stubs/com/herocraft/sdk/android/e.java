// Stand-in for the maker's SDK activity type (the host Activity's base, as SoundManager's "activity" parameter).
package com.herocraft.sdk.android;

import android.app.Activity;

public abstract class e extends Activity {
}
