/*
 * Caches one value per key, calling the supplied ValueCreator at most once for each key on first
 * request. get places a LazyValue holder in the map with putIfAbsent, so callers racing on the
 * same key share one holder. The holder's lock lets only one of those callers run the creator; the
 * others wait and then read its result.
 */
package com.evsavio.android.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A thread-safe, self-populating cache, backed by a <code>{@link ConcurrentHashMap}</code>,
 * supporting lazy object creation.
 */
public class SelfPopulatingConcurrentMap<K, V> {

    private final ConcurrentHashMap<K, LazyValue<K, V>> cache = new ConcurrentHashMap<K, LazyValue<K, V>>();
    private final ValueCreator<K, V> creator;

    public SelfPopulatingConcurrentMap(final ValueCreator<K, V> creator) {
        this.creator = creator;
    }
    
    public V get(final K key) {
        LazyValue<K, V> result = cache.get(key);
        if(result == null) {
            final LazyValue<K, V> candidate = new LazyValue<K, V>();
            // If another thread already stored a holder, putIfAbsent returns that holder and this
            // candidate is discarded.
            result = cache.putIfAbsent(key, candidate);
            if(result == null) {
                /*
                 * Nothing was there, so the new LazyValue is now in the map.
                 */
                result = candidate;
            }
        }
        return result.getOrCreate(key, creator);
    }

    public static interface ValueCreator<K, V> {

        public V createValue(final K key);
    }

    static class LazyValue<K, V> {

        private final AtomicBoolean initialized = new AtomicBoolean();
        /**
         * Written under the lock before initialized becomes true, so a reader that sees the flag
         * set also sees the value.
         */
        private V value;

        public V getOrCreate(final K key, final ValueCreator<K, V> creator) {
            if(!initialized.get()) {
                synchronized(initialized) {
                    if(!initialized.get()) try {
                        value = creator.createValue(key);
                    } finally {
                        // Set in finally, so if the creator throws, later calls return null
                        // instead of calling the creator again.
                        initialized.set(true);
                    }
                }
            }
            return value;
        }
    }
}
