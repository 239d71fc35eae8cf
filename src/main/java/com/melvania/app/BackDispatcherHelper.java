/*
 * Returns the activity's back-gesture dispatcher; callers must check the platform is API 33 or
 * newer first.
 */
package com.melvania.app;

import android.os.Build;
import android.window.OnBackInvokedDispatcher;

import androidx.annotation.RequiresApi;

final class BackDispatcherHelper {
    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    static OnBackInvokedDispatcher get(MainActivity a){return a.getOnBackInvokedDispatcher();}
}
