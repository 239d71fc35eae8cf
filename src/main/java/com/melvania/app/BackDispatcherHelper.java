package com.melvania.app;

import android.window.OnBackInvokedDispatcher;

import androidx.annotation.RequiresApi;

final class BackDispatcherHelper {
    /**
     * MainActivity calls this only behind its own SDK check.
     */
    @RequiresApi(33)
    static OnBackInvokedDispatcher get(MainActivity a){return a.getOnBackInvokedDispatcher();}
}
