// Stand-in for React Native's Java API (the host, not served here): a module JavaScript finds by name.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
