// Stand-in for the React Native host: its bridge needs native libraries that do not load here.
package com.facebook.react.bridge;

import java.util.LinkedHashMap;
import java.util.Map;

public class Arguments {

    public static WritableMap createMap() {
        return new WritableMap() {
            private final Map<String, Object> values = new LinkedHashMap<>();

            @Override
            public void putInt(String key, int value) {
                values.put(key, value);
            }

            @Override
            public void putString(String key, String value) {
                values.put(key, value);
            }

            @Override
            public int getInt(String key) {
                // A missing key throws NullPointerException on unboxing here; React Native's map
                // throws NoSuchKeyException instead.
                return (Integer) values.get(key);
            }

            @Override
            public String getString(String key) {
                return (String) values.get(key);
            }

            @Override
            public String toString() {
                return values.toString();
            }
        };
    }
}
