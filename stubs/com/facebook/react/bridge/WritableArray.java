// Stand-in for React Native's Java API (the host, not served here): an array handed to JavaScript.
package com.facebook.react.bridge;

import java.util.ArrayList;

public interface WritableArray {
    void pushNull();

    void pushBoolean(boolean value);

    void pushInt(int value);

    void pushDouble(double value);

    void pushString(String value);

    void pushMap(WritableMap value);

    void pushArray(WritableArray value);

    ArrayList<Object> toArrayList();
}
