/*
 * Resolves nothing: every method ignores the name and type and returns the caller's defaultValue.
 * The factory uses it when no initializer is found.
 */
package com.evsavio.android.content;

import android.content.Context;

public class StaticResourceIdentifierResolver implements ResourceIdentifierResolver {

  /**
   * The Context parameter is unused. It exists to match the single-Context constructor the factory
   * requires.
   */
  public StaticResourceIdentifierResolver(Context context) {
    
  }

  public int resolveAnim(String resourceName, int defaultValue) {
    return defaultValue;
  }

  public int resolveDimen(String resourceName, int defaultValue) {
    return defaultValue;
  }

  public int resolveDrawable(String resourceName, int defaultValue) {
    return defaultValue;
  }

  public int resolveId(String resourceName, int defaultValue) {
    return defaultValue;
  }

  public int resolveLayout(String resourceName, int defaultValue) {
    return defaultValue;
  }

  public int resolveResource(String resourceName, String defType, int defaultValue) {
    return defaultValue;
  }

  public int resolveString(String resourceName, int defaultValue) {
    return defaultValue;
  }

}
