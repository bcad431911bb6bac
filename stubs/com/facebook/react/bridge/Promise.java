// Stand-in for React Native's Java API (the host, not served here): the JavaScript promise a method settles.
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(String code, String message);

    void reject(String code, Throwable throwable);
}
