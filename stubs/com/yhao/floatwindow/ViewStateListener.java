package com.yhao.floatwindow;

/**
 * Stand-in for the floating-window library's window-state listener (no registry serves it).
 */
public interface ViewStateListener {
    void onPositionUpdate(int x, int y);

    void onShow();

    void onHide();

    void onDismiss();

    void onMoveAnimStart();

    void onMoveAnimEnd();

    void onBackToDesktop();
}
