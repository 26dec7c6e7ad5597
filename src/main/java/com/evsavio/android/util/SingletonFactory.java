/*
 * Lazily creates a single instance of a class named at run time, using double-checked locking on a
 * volatile field. setImplClass must supply the class name before the first getInstance. The class
 * is loaded with Class.forName, and its public constructor matching constructorParamTypes is
 * invoked with the arguments passed to getInstance. Swapping the class or instance replaces the
 * current instance under the lock, then hands the old one to onDestroyInstance outside it.
 */
package com.evsavio.android.util;

import java.lang.reflect.Constructor;

public class SingletonFactory<T> {

    private final Class<?>[] constructorParamTypes;
    private volatile T instance;
    private String implClassName;

    public SingletonFactory() {
        // Null parameter types make getConstructor select the public no-argument constructor.
        this(null);
    }
    
    public SingletonFactory(final Class<?>[] constructorParamTypes) {
        this.constructorParamTypes = constructorParamTypes;
    }

    public T getInstance(final Object... params) {
        // The volatile field is read once here, so the fast path needs no lock.
        T result = this.instance;
        if(result == null) {
            synchronized(this) {
                result = this.instance;
                if(result == null) {
                    try {
                        @SuppressWarnings("unchecked")
                        final Class<T> implClass = (Class<T>) Class.forName(implClassName);
                        final Constructor<T> constructor =
                            implClass.getConstructor(constructorParamTypes);
                        // params take effect only on the call that creates the instance; later
                        // calls ignore them.
                        this.instance = result =
                            constructor.newInstance(params);
                        onCreateInstance(this.instance);
                    } catch(final Exception e) {
                        // Any failure, such as a missing class name or a constructor that throws,
                        // surfaces unchecked and leaves instance null, so the next call tries
                        // again.
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        return result;
    }

    protected void onCreateInstance(final T instance) {
    }

    protected void onDestroyInstance(final T instance) {
    }

    public void setImplClass(final String implClassName) {
        setImplementation(null, implClassName);
    }
    
    protected void setImplementation(final T instance, final String implClassName) {
        T oldInstance = null;
        synchronized(this) {
            oldInstance = this.instance;
            this.instance = instance;
            // A null name keeps the current class, which lets setInstance swap only the instance.
            if(implClassName != null) this.implClassName = implClassName;
        }

        // Called outside the lock, so the destroy hook never runs while holding the factory's
        // monitor.
        if(oldInstance != null) onDestroyInstance(oldInstance);
    }

    protected void setInstance(final T instance) {
        setImplementation(instance, null);
    }
}
