/*
 * Offers three small services to the native modules: a null-or-empty string test, a
 * privacy-consent flag kept in the default shared preferences, and a recursive copy of org.json
 * trees into React Native's writable maps and arrays. The two converters call each other for
 * nested objects and arrays, so one call copies a tree of any depth.
 */
package me.taltevio.coach;

import android.content.Context;
import android.preference.PreferenceManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers shared by the React Native modules.
 */
public class MyHelper {
    public static boolean stringIsEmptyOrNull(String s) {
        // Null is tested first, so a null string never reaches isEmpty.
        return s == null || s.isEmpty();
    }

    /**
     * Consent is kept in the default preferences, beside the device id, so it lasts until they are cleared.
     */
    public static void setPrivacyAgreed(Context context) {
        // commit writes synchronously, so a read right after this call already sees "true".
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("SPKEY_PRIVACY_AGREED", "true").commit();
    }

    /**
     * Gives "true" once consent was stored, and null before.
     */
    public static String getIfPrivacyAgreed(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("SPKEY_PRIVACY_AGREED", null);
    }

    /**
     * The order of the checks matters: Integer is tested before Number, so 5 stays an int while a
     * Long such as 3000000000, or any double, becomes the double 3.0E9. JSONObject.NULL becomes a
     * real null, and any other value, such as a String, is stored through toString.
     */
    public static WritableMap convertJsonToMap(JSONObject jsonObject) throws JSONException {
        WritableMap map = Arguments.createMap();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = jsonObject.get(key);
            if (value instanceof JSONObject) {
                map.putMap(key, convertJsonToMap((JSONObject) value));
            } else if (value instanceof JSONArray) {
                map.putArray(key, convertJsonToArray((JSONArray) value));
            } else if (value instanceof Boolean) {
                map.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                map.putInt(key, (Integer) value);
            } else if (value instanceof Number) {
                map.putDouble(key, ((Number) value).doubleValue());
            } else if (value == JSONObject.NULL) {
                map.putNull(key);
            } else {
                map.putString(key, value.toString());
            }
        }
        return map;
    }

    /**
     * Same type mapping as convertJsonToMap, pushed by index so the array keeps its order.
     */
    public static WritableArray convertJsonToArray(JSONArray jsonArray) throws JSONException {
        WritableArray array = Arguments.createArray();
        for (int i = 0; i < jsonArray.length(); i++) {
            Object value = jsonArray.get(i);
            if (value instanceof JSONObject) {
                array.pushMap(convertJsonToMap((JSONObject) value));
            } else if (value instanceof JSONArray) {
                array.pushArray(convertJsonToArray((JSONArray) value));
            } else if (value instanceof Boolean) {
                array.pushBoolean((Boolean) value);
            } else if (value instanceof Integer) {
                array.pushInt((Integer) value);
            } else if (value instanceof Number) {
                array.pushDouble(((Number) value).doubleValue());
            } else if (value == JSONObject.NULL) {
                array.pushNull();
            } else {
                array.pushString(value.toString());
            }
        }
        return array;
    }
}
