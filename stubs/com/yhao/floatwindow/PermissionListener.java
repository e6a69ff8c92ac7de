package com.yhao.floatwindow;

/**
 * Stand-in for the floating-window library's overlay-permission listener (no registry serves it).
 */
public interface PermissionListener {
    void onSuccess();

    void onFail();
}
