/*
 * Holds one process-wide factory that produces a ResourceIdentifierResolver for a Context. When
 * the class loads, it looks up an optional initializer class by name and calls its static
 * initialize method with the factory. If that class is absent or the call fails in any way, the
 * static resolver becomes the implementation.
 */
package com.evsavio.android.content;

import android.content.Context;
import android.util.Log;

import com.evsavio.android.util.SingletonFactory;

import java.lang.reflect.Method;

public class ResourceIdentifierResolverFactory extends SingletonFactory<ResourceIdentifierResolver> {
  private static final ResourceIdentifierResolverFactory factory = new ResourceIdentifierResolverFactory();
  static {
    factory.loadInitializer();
  }
  
  private ResourceIdentifierResolverFactory() {
    // Passes Context.class as the constructor argument types, so implementations need a
    // constructor taking one Context.
    super(new Class[] { Context.class });
  }
  
  private void loadInitializer() {
    // Uses an optional initializer class if it is present; otherwise falls back to static resolution.
    try {
      Class<?> factoryInitClass = getClass().getClassLoader().loadClass("com.evsavio.android.content.ResourceIdentifierResolverFactoryInitializer");
      Method initMethod = factoryInitClass.getMethod("initialize", ResourceIdentifierResolverFactory.class);
      initMethod.invoke(null, this);
    }
    catch (Throwable t) {
      setImplClass(StaticResourceIdentifierResolver.class.getName());
      // A missing initializer class is the normal fallback and is not logged; every other failure
      // is logged as an error.
      if (!(t instanceof ClassNotFoundException)) {
        Log.e("ResourceIdentifierResolverFactory", "Error initializing factory", t);
      }
    }
  }
  
  public static ResourceIdentifierResolverFactory getFactory() {
    return factory;
  }
  
  public static ResourceIdentifierResolver getResolver(Context context) {
    return factory.getInstance(context);
  }
}
