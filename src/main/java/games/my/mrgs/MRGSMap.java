package games.my.mrgs;

import games.my.mrgs.utils.MRGSJson;

import java.util.HashMap;
import java.util.Map;

/**
 * The MRGS dictionary: a map of any keys to values, where nested dictionaries are MRGSMaps and
 * lists are MRGSLists (as MRGSJson makes them).
 */
public class MRGSMap extends HashMap<Object, Object> {

    public MRGSMap() {
    }

    public MRGSMap(Object key, Object value) {
        put(key, value);
    }

    public MRGSMap(Map<?, ?> map) {
        super(map);
    }

    /** Puts the value and hands back this map, for chains. */
    public MRGSMap addObject(Object key, Object value) {
        put(key, value);
        return this;
    }

    public Object valueForKey(Object key) {
        return get(key);
    }

    /**
     * The value for the key when it has the default's type, else the default. A number is turned
     * into the default's number type, and a String default takes any value's text.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(Object key, T defaultValue) {
        Object value = get(key);
        if (value == null || defaultValue == null) {
            return value == null ? defaultValue : (T) value;
        }
        if (defaultValue.getClass().isInstance(value)) {
            return (T) value;
        }
        if (value instanceof Number) {
            Number n = (Number) value;
            if (defaultValue instanceof Integer) return (T) Integer.valueOf(n.intValue());
            if (defaultValue instanceof Long) return (T) Long.valueOf(n.longValue());
            if (defaultValue instanceof Double) return (T) Double.valueOf(n.doubleValue());
            if (defaultValue instanceof Float) return (T) Float.valueOf(n.floatValue());
        }
        if (defaultValue instanceof String) {
            return (T) String.valueOf(value);
        }
        try {
            if (value instanceof String) {
                String s = (String) value;
                if (defaultValue instanceof Integer) return (T) Integer.valueOf(s.trim());
                if (defaultValue instanceof Long) return (T) Long.valueOf(s.trim());
                if (defaultValue instanceof Double) return (T) Double.valueOf(s.trim());
                if (defaultValue instanceof Boolean) return (T) Boolean.valueOf(s.trim());
            }
        } catch (NumberFormatException ignored) {
        }
        return defaultValue;
    }

    /** Follows nested maps along the keys; null when a step is missing. */
    public Object getFromPath(Object... keys) {
        Object value = this;
        for (Object key : keys) {
            if (!(value instanceof Map)) {
                return null;
            }
            value = ((Map<?, ?>) value).get(key);
        }
        return value;
    }

    public String asJsonString() {
        return MRGSJson.stringWithMap(this);
    }
}
