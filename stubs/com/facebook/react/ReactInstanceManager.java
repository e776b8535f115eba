/*
 * Stand-in for React Native: its runtime is native code for Android devices and cannot load on
 * this JVM. Only the members this project calls or implements.
 */
package com.facebook.react;

import android.app.Activity;
import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.util.ArrayList;
import java.util.List;

/** Makes the context, creates the packages' native modules and passes the host's lifecycle on. */
public class ReactInstanceManager {
    private final Application application;
    private final List<ReactPackage> packages;
    private ReactApplicationContext currentReactContext;

    ReactInstanceManager(Application application, List<ReactPackage> packages) {
        this.application = application;
        this.packages = packages;
    }

    public ReactContext getCurrentReactContext() {
        return currentReactContext;
    }

    /** As in React Native, modules are initialized before the host's activity is attached on resume. */
    void createReactContext() {
        // Built synchronously in onCreate; React Native builds the context in the background.
        currentReactContext = new ReactApplicationContext(application);
        List<NativeModule> modules = new ArrayList<>();
        for (ReactPackage reactPackage : packages) {
            modules.addAll(reactPackage.createNativeModules(currentReactContext));
        }
        for (NativeModule module : modules) {
            currentReactContext.addNativeModule(module);
            module.initialize();
        }
    }

    void onHostResume(Activity activity) {
        currentReactContext.onHostResume(activity);
    }

    void onHostPause() {
        currentReactContext.onHostPause();
    }

    void onHostDestroy() {
        currentReactContext.onHostDestroy();
    }
}
