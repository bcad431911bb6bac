// Stand-in for React Native's Java API (the host, not served here): the type of a package's view managers.
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
