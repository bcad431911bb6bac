// Stand-in for React Native's Java API (the host, not served here): a JavaScript-side module Java calls into.
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
