/*
 * Registers the app's native modules with React Native: each call to createNativeModules builds a
 * fresh RNBridge and RNGeetest for the given context, and the package supplies no views.
 */
package me.taltevio.coach;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The start: the app registers this package, and React Native takes the two modules from it.
 */
public class MyReactPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        // The order here only sets list order; modules are found by name, as CoachModulesTest.host
        // does.
        modules.add(new RNBridge(reactContext));
        modules.add(new RNGeetest(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
