/*
 * Starts an activity for a result through the host, with the result handed to listener.
 */
package com.fenreria.sdk.core.activity;

import android.content.Intent;

/**
 * 由宿主的Activity实现：启动页面，并把结果交给listener
 */
public interface ActivityLauncher {
    void startActivityForResult(Intent intent, int requestCode, ActivityResultListener listener);
}
