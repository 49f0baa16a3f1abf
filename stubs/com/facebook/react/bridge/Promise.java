// Stand-in for the React Native host: its bridge needs native libraries that do not load here.
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(String code, String message);
}
