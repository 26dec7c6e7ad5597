/*
 * Maps a resource name, by type, to its integer id. Each method returns the caller's defaultValue
 * when the name cannot be resolved.
 */
package com.evsavio.android.content;

public interface ResourceIdentifierResolver {
  public int resolveAnim(String resourceName, int defaultValue);
  public int resolveDimen(String resourceName, int defaultValue);
  public int resolveDrawable(String resourceName, int defaultValue);
  public int resolveId(String resourceName, int defaultValue);
  public int resolveLayout(String resourceName, int defaultValue);
  public int resolveResource(String resourceName, String defType, int defaultValue);
  public int resolveString(String resourceName, int defaultValue);
}
