/*
 * Resolves resource names at run time for the application's package, falling back to a caller
 * default when a name is unknown. Each lookup builds a full name of the form "package:type/name"
 * and asks Resources.getIdentifier for it. It caches the resulting id in a map with soft keys and
 * strong values. The typed methods all delegate to resolveResource with a fixed type.
 */
package com.evsavio.android.content;

import android.content.Context;
import android.content.res.Resources;

import com.google.inject.util.ReferenceMap;
import com.google.inject.util.ReferenceType;

public class DynamicResourceIdentifierResolver implements ResourceIdentifierResolver {
  private final String packageName;
  private final Resources resources;
  private final ReferenceMap<String, Integer> idCache = new ReferenceMap<String, Integer>(ReferenceType.SOFT, ReferenceType.STRONG);
  
  public DynamicResourceIdentifierResolver(Context context) {
    // Only the application context's package name and Resources are kept, not the passed context.
    context = context.getApplicationContext();
    packageName = context.getPackageName();
    resources = context.getResources();
  }
  
  public int resolveAnim(String resourceName, int defaultValue) {
    return resolveResource(resourceName, "anim", defaultValue);
  }
  
  public int resolveDimen(String resourceName, int defaultValue) {
    return resolveResource(resourceName, "dimen", defaultValue);
  }
  
  public int resolveDrawable(String resourceName, int defaultValue) {
    return resolveResource(resourceName, "drawable", defaultValue);
  }
  
  public int resolveId(String resourceName, int defaultValue) {
    return resolveResource(resourceName, "id", defaultValue);
  }
  
  public int resolveLayout(String resourceName, int defaultValue) {
    return resolveResource(resourceName, "layout", defaultValue);
  }
  
  public int resolveResource(String resourceName, String defType, int defaultValue) {
    // Capacity is the exact length of the full name; for package "a.b", type "id" and name "title"
    // it is 3 + 2 + 5 + 2 = 12, for "a.b:id/title".
    StringBuilder resourceNameBuilder = new StringBuilder((packageName.length() + defType.length() + resourceName.length() + 2));
    resourceNameBuilder.append(packageName);
    resourceNameBuilder.append(':');
    resourceNameBuilder.append(defType);
    resourceNameBuilder.append('/');
    resourceNameBuilder.append(resourceName);
    String resolvedName = resourceNameBuilder.toString();

    Integer resId = idCache.get(resolvedName);
    if (resId == null) {
      resId = Integer.valueOf(resources.getIdentifier(resolvedName, null, null));
      if (resId != null) {
        // Ids of 0 (not found) are cached too, so a repeated miss skips getIdentifier while the
        // key entry survives.
        idCache.put(resolvedName, resId);
      }
    }
    // getIdentifier returns 0 for an unknown name, and that case maps to defaultValue.
    return resId == null || resId.intValue() == 0 ? defaultValue : resId.intValue();
  }
  
  public int resolveString(String resourceName, int defaultValue) {
    return resolveResource(resourceName, "string", defaultValue);
  }
}
