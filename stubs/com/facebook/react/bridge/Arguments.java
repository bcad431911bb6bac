// Stand-in for React Native's Java API (the host, not served here): makes the maps and arrays handed to JavaScript.
// Each keeps what is put in it, nested maps and arrays as HashMap and ArrayList.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.HashMap;

public class Arguments {
    /**
     * Returns a plain Java map, unlike React Native, where createMap gives a WritableNativeMap
     * backed by native code.
     */
    public static WritableMap createMap() {
        return new WritableMap() {
            private final HashMap<String, Object> values = new HashMap<>();

            public void putNull(String key) { values.put(key, null); }

            public void putBoolean(String key, boolean value) { values.put(key, value); }

            public void putInt(String key, int value) { values.put(key, value); }

            public void putDouble(String key, double value) { values.put(key, value); }

            public void putString(String key, String value) { values.put(key, value); }

            public void putMap(String key, WritableMap value) { values.put(key, value.toHashMap()); }

            public void putArray(String key, WritableArray value) { values.put(key, value.toArrayList()); }

            public HashMap<String, Object> toHashMap() { return new HashMap<>(values); }

        };
    }

    public static WritableArray createArray() {
        return new WritableArray() {
            private final ArrayList<Object> values = new ArrayList<>();

            public void pushNull() { values.add(null); }

            public void pushBoolean(boolean value) { values.add(value); }

            public void pushInt(int value) { values.add(value); }

            public void pushDouble(double value) { values.add(value); }

            public void pushString(String value) { values.add(value); }

            public void pushMap(WritableMap value) { values.add(value.toHashMap()); }

            public void pushArray(WritableArray value) { values.add(value.toArrayList()); }

            public ArrayList<Object> toArrayList() { return new ArrayList<>(values); }
        };
    }
}
