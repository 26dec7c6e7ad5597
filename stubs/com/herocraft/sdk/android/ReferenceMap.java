// Stand-in for the maker's SDK reference map: a map whose keys and values are held strongly or softly.
package com.herocraft.sdk.android;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.HashMap;

public class ReferenceMap<K, V> {
    private final ReferenceType keyType;
    private final ReferenceType valueType;
    private final HashMap<Object, Object> map = new HashMap<Object, Object>();
    private final ReferenceQueue<Object> queue = new ReferenceQueue<Object>();

    public ReferenceMap(ReferenceType keyType, ReferenceType valueType) {
        this.keyType = keyType;
        this.valueType = valueType;
    }

    public synchronized V get(Object key) {
        purge();
        return value(map.get(keyType == ReferenceType.SOFT ? new SoftKey(key, null) : key));
    }

    public synchronized V put(K key, V value) {
        purge();
        Object k = keyType == ReferenceType.SOFT ? new SoftKey(key, queue) : key;
        Object v = valueType == ReferenceType.SOFT ? new SoftValue(value, k, queue) : value;
        return value(map.put(k, v));
    }

    @SuppressWarnings("unchecked")
    private V value(Object held) {
        return (V) (held instanceof SoftValue ? ((SoftValue) held).get() : held);
    }

    // drops the entries whose key or value was collected
    private void purge() {
        for (Object ref = queue.poll(); ref != null; ref = queue.poll()) {
            if (ref instanceof SoftValue) {
                Object key = ((SoftValue) ref).key;
                if (map.get(key) == ref) {
                    map.remove(key);
                }
            } else {
                map.remove(ref);
            }
        }
    }

    private static final class SoftKey extends SoftReference<Object> {
        private final int hash;

        SoftKey(Object key, ReferenceQueue<Object> queue) {
            super(key, queue);
            hash = key.hashCode();
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object other) {
            if (other == this) {
                return true;
            }
            Object key = get();
            return other instanceof SoftKey && key != null && key.equals(((SoftKey) other).get());
        }
    }

    private static final class SoftValue extends SoftReference<Object> {
        final Object key;

        SoftValue(Object value, Object key, ReferenceQueue<Object> queue) {
            super(value, queue);
            this.key = key;
        }
    }
}
