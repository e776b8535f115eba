/*
 * Stand-in for React Native: its runtime is native code for Android devices and cannot load on
 * this JVM. Only the members this project calls or implements.
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

public class ReactContext extends ContextWrapper {
    private final List<LifecycleEventListener> lifecycleEventListeners = new CopyOnWriteArrayList<>();
    private final Map<String, NativeModule> nativeModules = new LinkedHashMap<>();
    private final List<BiConsumer<String, Object>> deviceEventListeners = new CopyOnWriteArrayList<>();
    private Activity currentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void addLifecycleEventListener(LifecycleEventListener listener) {
        // A listener added while the host is resumed gets no onHostResume call in this stub,
        // whereas React Native calls it at once on its UI queue thread.
        lifecycleEventListeners.add(listener);
    }

    public void onHostResume(Activity activity) {
        currentActivity = activity;
        for (LifecycleEventListener listener : lifecycleEventListeners) listener.onHostResume();
    }

    public void onHostPause() {
        for (LifecycleEventListener listener : lifecycleEventListeners) listener.onHostPause();
    }

    public void onHostDestroy() {
        for (LifecycleEventListener listener : lifecycleEventListeners) listener.onHostDestroy();
        currentActivity = null;
    }

    /** Only the device event emitter is served: its events reach JavaScript's listeners. */
    public <T> T getJSModule(Class<T> jsInterface) {
        DeviceEventManagerModule.RCTDeviceEventEmitter emitter = (eventName, data) -> {
            // Listeners run at once on the caller's thread in this stub, unlike React Native,
            // which delivers events to JavaScript asynchronously.
            for (BiConsumer<String, Object> listener : deviceEventListeners) listener.accept(eventName, data);
        };
        return jsInterface.cast(emitter);
    }

    public void addNativeModule(NativeModule module) {
        nativeModules.put(module.getName(), module);
    }

    // JavaScript's side of the bridge.

    /** NativeModules[name]. */
    public NativeModule getNativeModule(String name) {
        return nativeModules.get(name);
    }

    /** DeviceEventEmitter.addListener, for every event name. */
    public void addDeviceEventListener(BiConsumer<String, Object> listener) {
        deviceEventListeners.add(listener);
    }

    /** NativeModules[module][method](...args): only methods marked @ReactMethod are reachable. */
    public void callNativeMethod(String module, String method, Object... args) throws Exception {
        NativeModule nativeModule = getNativeModule(module);
        for (Method candidate : nativeModule.getClass().getMethods()) {
            if (candidate.getName().equals(method) && candidate.isAnnotationPresent(ReactMethod.class)) {
                candidate.invoke(nativeModule, args);
                return;
            }
        }
        throw new NoSuchMethodException(module + "." + method);
    }
}
