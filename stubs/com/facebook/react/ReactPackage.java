/*
 * Stand-in for React Native: its runtime is native code for Android devices and cannot load on
 * this JVM. Only the members this project calls or implements.
 */
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

public interface ReactPackage {
    List<NativeModule> createNativeModules(ReactApplicationContext reactContext);
}
