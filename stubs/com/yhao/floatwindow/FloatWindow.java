/*
 * Imitates the floating-window library's builder and its static registry of tagged windows;
 * nothing here removes a tag, unlike the library, whose FloatWindow.destroy drops one, so a tag
 * once built stays taken.
 */
package com.yhao.floatwindow;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the floating-window library (no registry serves it): views laid over the screen,
 * kept under a tag, that can be dragged and slide to the screen's edge.
 */
public class FloatWindow {
    private static final String DEFAULT_TAG = "default_float_window_tag";
    private static final int MOVE_SLIDE = 3;
    private static final int MOVE_BACK = 4;
    private static final Map<String, IFloatWindow> windows = new HashMap<>();

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public static IFloatWindow get() {
        return get(DEFAULT_TAG);
    }

    public static IFloatWindow get(String tag) {
        return windows.get(tag);
    }

    public static class Builder {
        private final Context context;
        private final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        private View view;
        private int moveType = MOVE_SLIDE, slideLeftMargin, slideRightMargin;
        private long duration;
        private TimeInterpolator interpolator;
        private ViewStateListener viewStateListener;
        private PermissionListener permissionListener;
        private boolean desktopShow;
        private String tag = DEFAULT_TAG;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder setWidth(int type, float ratio) {
            params.width = scale(type, ratio);
            return this;
        }

        public Builder setHeight(int type, float ratio) {
            params.height = scale(type, ratio);
            return this;
        }

        public Builder setX(int type, float ratio) {
            params.x = scale(type, ratio);
            return this;
        }

        public Builder setY(int type, float ratio) {
            params.y = scale(type, ratio);
            return this;
        }

        /** Type 0 takes the ratio of the screen's width, type 1 of its height. */
        private int scale(int type, float ratio) {
            DisplayMetrics screen = context.getResources().getDisplayMetrics();
            return (int) ((type == 0 ? screen.widthPixels : screen.heightPixels) * ratio);
        }

        /** 1 fixed, 2 dragged, 3 dragged and slid to the nearer side edge, 4 dragged and slid back. */
        public Builder setMoveType(int moveType, int slideLeftMargin, int slideRightMargin) {
            this.moveType = moveType;
            this.slideLeftMargin = slideLeftMargin;
            this.slideRightMargin = slideRightMargin;
            return this;
        }

        public Builder setMoveStyle(long duration, TimeInterpolator interpolator) {
            this.duration = duration;
            this.interpolator = interpolator;
            return this;
        }

        public Builder setViewStateListener(ViewStateListener viewStateListener) {
            this.viewStateListener = viewStateListener;
            return this;
        }

        public Builder setPermissionListener(PermissionListener permissionListener) {
            this.permissionListener = permissionListener;
            return this;
        }

        public Builder setDesktopShow(boolean desktopShow) {
            this.desktopShow = desktopShow;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public void build() {
            if (windows.containsKey(tag)) {
                throw new IllegalArgumentException("a float window already has the tag " + tag);
            }
            windows.put(tag, new Window(this));
            if (Settings.canDrawOverlays(context)) {
                permissionListener.onSuccess();
            } else {
                context.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + context.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                permissionListener.onFail();
            }
        }
    }

    private static class Window implements IFloatWindow, View.OnTouchListener, Application.ActivityLifecycleCallbacks {
        private final Builder b;
        private final WindowManager windowManager;
        private final WindowManager.LayoutParams params;
        private final Set<Activity> startedActivities = new HashSet<>();
        private boolean shown, onDesktop, moved;
        private float downRawX, downRawY;
        private int startX, startY;
        private ValueAnimator animator;

        Window(Builder b) {
            this.b = b;
            windowManager = (WindowManager) b.context.getSystemService(Context.WINDOW_SERVICE);
            params = b.params;
            params.gravity = Gravity.TOP | Gravity.START;
            b.view.setLayoutParams(params);
            b.view.setVisibility(View.INVISIBLE);
            if (b.moveType > 1) {
                b.view.setOnTouchListener(this);
            }
            if (!b.desktopShow) {
                ((Application) b.context.getApplicationContext()).registerActivityLifecycleCallbacks(this);
            }
        }

        @Override
        public void show() {
            if (b.view.getParent() == null) {
                if (!Settings.canDrawOverlays(b.context)) {
                    throw new IllegalStateException("no permission to draw over other apps");
                }
                windowManager.addView(b.view, params);
            }
            shown = true;
            updateVisibility();
            // The state listener is called with no null check, so a window built without one
            // throws here; the library skips a missing listener.
            b.viewStateListener.onShow();
        }

        @Override
        public void hide() {
            shown = false;
            updateVisibility();
            b.viewStateListener.onHide();
        }

        @Override
        public View getView() {
            return b.view;
        }

        private void updateVisibility() {
            b.view.setVisibility(shown && !onDesktop ? View.VISIBLE : View.INVISIBLE);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    if (animator != null) {
                        animator.cancel();
                    }
                    downRawX = event.getRawX();
                    downRawY = event.getRawY();
                    startX = params.x;
                    startY = params.y;
                    moved = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    int dx = (int) (event.getRawX() - downRawX);
                    int dy = (int) (event.getRawY() - downRawY);
                    int slop = ViewConfiguration.get(b.context).getScaledTouchSlop();
                    moved |= Math.abs(dx) > slop || Math.abs(dy) > slop;
                    if (moved) {
                        moveTo(startX + dx, startY + dy);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (!moved) {
                        v.performClick();
                    } else if (b.moveType == MOVE_SLIDE) {
                        int screenWidth = b.context.getResources().getDisplayMetrics().widthPixels;
                        slide(params.x + params.width / 2 < screenWidth / 2 ? b.slideLeftMargin
                                : screenWidth - params.width - b.slideRightMargin, params.y);
                    } else if (b.moveType == MOVE_BACK) {
                        slide(startX, startY);
                    }
                    break;
            }
            return true;
        }

        private void moveTo(int x, int y) {
            params.x = x;
            params.y = y;
            windowManager.updateViewLayout(b.view, params);
            b.viewStateListener.onPositionUpdate(x, y);
        }

        private void slide(int toX, int toY) {
            int fromX = params.x;
            int fromY = params.y;
            animator = ValueAnimator.ofFloat(0, 1).setDuration(b.duration);
            animator.setInterpolator(b.interpolator);
            animator.addUpdateListener(a -> {
                float f = (float) a.getAnimatedValue();
                moveTo(fromX + Math.round((toX - fromX) * f), fromY + Math.round((toY - fromY) * f));
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    b.viewStateListener.onMoveAnimStart();
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    b.viewStateListener.onMoveAnimEnd();
                }
            });
            animator.start();
        }

        /** Without desktopShow the window hides while none of the app's activities is started. */
        @Override
        public void onActivityStarted(Activity activity) {
            startedActivities.add(activity);
            onDesktop = false;
            updateVisibility();
        }

        @Override
        public void onActivityStopped(Activity activity) {
            startedActivities.remove(activity);
            if (startedActivities.isEmpty()) {
                onDesktop = true;
                updateVisibility();
                b.viewStateListener.onBackToDesktop();
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
