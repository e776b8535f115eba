/*
 * Stand-in for React Native: its runtime is native code for Android devices and cannot load on
 * this JVM. Only the members this project calls or implements.
 */
package com.facebook.react.bridge;

import android.content.Context;

public class ReactApplicationContext extends ReactContext {
    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext());
    }
}
