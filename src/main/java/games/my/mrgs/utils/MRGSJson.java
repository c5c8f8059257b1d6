/*
 * Converts JSON text to and from the MRGS collection types, using one recursive walker in each
 * direction. Reading tokenizes the text with JSONTokener.nextValue, so the top-level value may be
 * an object, an array or a scalar; fromJson then rebuilds it depth-first and hands objects to
 * toMap. The public map and list readers keep only the top-level kind they ask for and return null
 * for any other. Writing goes through toJson, which turns any Map into a JSONObject and any
 * Collection into a JSONArray, recursing into their values. Every method is static and keeps no
 * state.
 */
package games.my.mrgs.utils;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * JSON text to and from MRGSMap/MRGSList: objects become MRGSMaps, arrays MRGSLists, whole
 * numbers Integer (Long when too big), decimals Double, JSON null null.
 */
public final class MRGSJson {
    private MRGSJson() {
    }

    /** The map of a JSON object text, or null when the text isn't one. */
    public static MRGSMap mapWithString(String json) {
        Object value = parse(json);
        return value instanceof MRGSMap ? (MRGSMap) value : null;
    }

    /** The list of a JSON array text, or null when the text isn't one. */
    public static MRGSList listWithString(String json) {
        Object value = parse(json);
        return value instanceof MRGSList ? (MRGSList) value : null;
    }

    public static String stringWithMap(Map<?, ?> map) {
        return map == null ? null : toJson(map).toString();
    }

    public static String stringWithList(Collection<?> list) {
        return list == null ? null : toJson(list).toString();
    }

    /** The text of the key, "" when it is missing or null. */
    public static String optString(JSONObject json, String key) {
        // isNull is true both for a missing key and for a stored JSON null, so neither case
        // reaches optString.
        return json == null || json.isNull(key) ? "" : json.optString(key, "");
    }

    public static HashMap<String, Object> toHashMap(JSONObject json) {
        HashMap<String, Object> map = new HashMap<>();
        // Nested objects and arrays stay here as MRGSMap and MRGSList values; only the top level
        // becomes a HashMap.
        for (Map.Entry<Object, Object> entry : toMap(json).entrySet()) {
            map.put(String.valueOf(entry.getKey()), entry.getValue());
        }
        return map;
    }

    private static Object parse(String json) {
        // Null or blank text returns here without logging, unlike malformed text, which is logged
        // below.
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            // nextValue reads one value and does not check any text after it.
            return fromJson(new JSONTokener(json).nextValue());
        } catch (JSONException e) {
            MRGSLog.error("MRGSJson can't parse: " + json);
            return null;
        }
    }

    private static MRGSMap toMap(JSONObject json) {
        MRGSMap map = new MRGSMap();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // The keys come from keys(), so opt finds each of them; each value is converted
            // recursively before it is stored.
            map.put(key, fromJson(json.opt(key)));
        }
        return map;
    }

    private static Object fromJson(Object value) {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            MRGSList list = new MRGSList();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.opt(i)));
            }
            return list;
        }
        // JSONObject.NULL is a single sentinel object, so it is matched by identity and becomes a
        // Java null.
        if (value == JSONObject.NULL) {
            return null;
        }
        // A Long is narrowed only when intValue leaves it unchanged: 7L becomes Integer 7, but
        // 5000000000L gives 705032704 from intValue, so it stays a Long.
        if (value instanceof Long && (Long) value == ((Long) value).intValue()) {
            return ((Long) value).intValue();
        }
        return value;
    }

    private static Object toJson(Object value) {
        if (value instanceof Map) {
            JSONObject json = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                try {
                    // If one entry fails, for example a NaN double that JSONObject rejects, it is
                    // logged and skipped, and the other keys are still written.
                    json.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
                } catch (JSONException e) {
                    MRGSLog.error("MRGSJson can't write " + entry.getKey(), e);
                }
            }
            return json;
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                array.put(toJson(item));
            }
            return array;
        }
        // A Java null becomes JSONObject.NULL so that the key is written as JSON null; put with a
        // plain null would remove the key instead.
        return value == null ? JSONObject.NULL : value;
    }
}
