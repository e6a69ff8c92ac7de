package com.yhao.floatwindow;

import android.view.View;

/**
 * Stand-in for the floating-window library's window (no registry serves it).
 */
public interface IFloatWindow {
    void show();

    void hide();

    View getView();
}
