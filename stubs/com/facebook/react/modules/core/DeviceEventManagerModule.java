/*
 * Stand-in for React Native: its runtime is native code for Android devices and cannot load on
 * this JVM. Only the members this project calls or implements.
 */
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
    /** JavaScript's DeviceEventEmitter, as native code sees it. */
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
