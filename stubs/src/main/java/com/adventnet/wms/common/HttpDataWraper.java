/* Stand-in for the push-messaging client library used by the agent: the wire format of the push channel (JSON text, read as Hashtable/ArrayList trees). */
package com.adventnet.wms.common;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Converts between the JSON text of push frames and plain Java collections: JSON objects become
 * Hashtable, arrays become ArrayList, recursively, and their toString writes them back as JSON
 * text. Hashtable cannot hold null, so object members whose value is JSON null are left out; nulls
 * inside arrays are kept as null.
 */
public class HttpDataWraper {

    private HttpDataWraper() {
    }

    /**
     * Parses JSON text; the result is a Hashtable, an ArrayList, a String, a Number or a Boolean
     * (null for JSON null or blank text).
     */
    public static Object getObject(String data) {
        if (data == null || data.isBlank()) {
            return null;
        }
        return toJava(new JSONTokener(data).nextValue());
    }

    /**
     * Writes a Hashtable (with nested Map, List, arrays and scalars) as JSON object text.
     */
    public static String getString(Hashtable<?, ?> data) {
        return new JSONObject(data).toString();
    }

    private static Object toJava(Object value) {
        if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            Hashtable<String, Object> table = new Hashtable<>() {
                @Override
                public synchronized String toString() {
                    return new JSONObject(this).toString();
                }
            };
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object converted = toJava(json.get(key));
                if (converted != null) {
                    table.put(key, converted);
                }
            }
            return table;
        }
        if (value instanceof JSONArray) {
            JSONArray json = (JSONArray) value;
            ArrayList<Object> list = new ArrayList<>(json.length()) {
                @Override
                public String toString() {
                    return new JSONArray(this).toString();
                }
            };
            for (int i = 0; i < json.length(); i++) {
                list.add(toJava(json.get(i)));
            }
            return list;
        }
        if (value == null || JSONObject.NULL.equals(value)) {
            return null;
        }
        return value;
    }
}
