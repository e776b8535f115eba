/*
 * Gives React Native a single native module, an MTStreamPlayerModule bound to the React context
 * passed in, whenever the host asks this package for its modules.
 */
package com.norvolor;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers MTStreamPlayerModule with React Native.
 */
public class MTStreamPlayerPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        // Each call builds a new module tied to the context it is given.
        modules.add(new MTStreamPlayerModule(reactContext));
        return modules;
    }
}
