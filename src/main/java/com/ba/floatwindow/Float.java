/*
 * Exposes JavaScript-callable uni-app methods that create, show, re-image, hide and redraw
 * floating icon windows through the FloatWindow library. initIcon has to run first: it builds a
 * window from defaults overridden by the options, optionally under a tag. The other calls then
 * look that window up by the same tag, or use the untagged lookup when the tag is empty. Every
 * call answers the JavaScript callback with an ok/msg object, and showIcon also keeps its callback
 * to report later clicks. The permission listener has empty handlers and the view-state listener
 * only logs.
 */
package com.ba.floatwindow;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;
import com.yhao.floatwindow.FloatWindow;
import com.yhao.floatwindow.IFloatWindow;
import com.yhao.floatwindow.PermissionListener;
import com.yhao.floatwindow.ViewStateListener;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.List;

public class Float extends UniModule {
    private final static String TAG = "FloatWindow";
    UniJSCallback callback;

    /**
     * Each option key replaces its default only when the key is present, so a missing key and null
     * options both give the hard-coded values.
     */
    @UniJSMethod(uiThread = true)
    public void initIcon(JSONObject options, UniJSCallback callback) {
        try {
            //宽度占屏幕的比例
            float widthRatio = 0.15f;
            //高度占屏幕的比例
            float heightRatio = 0.15f;
            //X轴百分比位置
            float xRatio = 0.8f;
            //Y轴百分比位置
            float yRatio = 0.8f;
            //默认移动方式贴边
            int moveType = 3;
            //左侧贴边间距
            int slideLeftMargin = 0;
            //贴边时右侧的间距
            int slideRightMargin = 0;
            //动画时间
            int duration = 500;
            //是否在桌面显示
            boolean desktopShow = true;
            //标识
            String tag = "";
            //图标名称
            String iconPath = "";
            // Null options skip every override, which gives a 0.15 by 0.15 screen-fraction icon at
            // 0.8 and 0.8, edge-snapping moveType 3, zero margins, duration 500 and desktop
            // display on.
            if (options != null) {
                if (options.containsKey("widthRatio")) {
                    widthRatio = options.getFloatValue("widthRatio");
                }
                if (options.containsKey("heightRatio")) {
                    heightRatio = options.getFloatValue("heightRatio");
                }
                if (options.containsKey("xRatio")) {
                    xRatio = options.getFloatValue("xRatio");
                }
                if (options.containsKey("yRatio")) {
                    yRatio = options.getFloatValue("yRatio");
                }
                if (options.containsKey("moveType")) {
                    moveType = options.getIntValue("moveType");
                    // Only 1 to 4 are accepted, so an out-of-range value such as 5 or 0 falls back
                    // to 3 instead of being passed to the builder.
                    if (moveType > 4 || moveType < 1) {
                        moveType = 3;
                    }
                }
                if (options.containsKey("slideLeftMargin")) {
                    slideLeftMargin = options.getIntValue("slideLeftMargin");
                }
                if (options.containsKey("slideRightMargin")) {
                    slideRightMargin = options.getIntValue("slideRightMargin");
                }
                if (options.containsKey("duration")) {
                    duration = options.getIntValue("duration");
                }
                if (options.containsKey("desktopShow")) {
                    desktopShow = options.getBooleanValue("desktopShow");
                }
                if (options.containsKey("tag")) {
                    tag = options.getString("tag");
                }
                if (options.containsKey("iconPath")) {
                    iconPath = options.getString("iconPath");
                }
            }
            // The view is created with the application context, the same context that is passed to
            // FloatWindow.with below.
            ImageView icon = new ImageView(mUniSDKInstance.getContext().getApplicationContext());
            // If the icon lookup throws, it is caught here, so the window is still built and
            // reported as success, just without an image set; an empty iconPath uses the bundled
            // default drawable.
            if (!TextUtils.isEmpty(iconPath)) {
                try {
                    icon.setImageResource(IconRes.getIconResId(mUniSDKInstance.getContext(), iconPath));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                icon.setImageResource(R.drawable.ba_float_win_icon);
            }
            FloatWindow.Builder builder = FloatWindow.with(mUniSDKInstance.getContext().getApplicationContext())
                    // icon设置
                    .setView(icon)
                    // icon宽度
                    .setWidth(0, widthRatio)
                    // icon高度
                    .setHeight(0, heightRatio)
                    // icon初始位置（0：相对屏幕宽度）
                    .setX(0, xRatio)
                    // icon初始位置（1：相对屏幕高度）
                    .setY(1, yRatio);
            // The two margins only take effect together with the move type, and duration with the
            // bounce interpolator sets the snap animation.
            builder.setMoveType(moveType, slideLeftMargin, slideRightMargin)
                    // 靠边效果
                    .setMoveStyle(duration, new BounceInterpolator());
            builder.setViewStateListener(mViewStateListener)
                    // 监听权限申请结果
                    .setPermissionListener(mPermissionListener)
                    // 设置是否在所有界面显示
                    .setDesktopShow(desktopShow);
            // An empty tag leaves the builder untagged, and the later calls then find the window
            // through the no-argument FloatWindow.get().
            if (!TextUtils.isEmpty(tag)) {
                builder.setTag(tag);
            }
            // If build or anything before it throws, the catch reports "initIcon error" instead of
            // success.
            builder.build();
            onResult(callback, true, "success");
        } catch (Exception e) {
            e.printStackTrace();
            onResult(callback, false, "initIcon error");
        }
    }

    /**
     * The callback is answered with invokeAndKeepAlive, not the one-shot onResult, so it stays
     * usable for later click reports. It first gets ok/msg "success" and then one code-2 object
     * per tap. If callback is null, the direct invoke throws after show() has run, and the catch
     * then returns silently.
     */
    @UniJSMethod(uiThread = true)
    public void showIcon(JSONObject options, final UniJSCallback callback) {
        try {
            String tag = "";
            if (options != null) {
                if (options.containsKey("tag")) {
                    tag = options.getString("tag");
                }
            }
            IFloatWindow iFloatWindow;
            if (TextUtils.isEmpty(tag)) {
                iFloatWindow = FloatWindow.get();
            } else {
                iFloatWindow = FloatWindow.get(tag);
            }
            // The copy is needed because tag is reassigned above, so the anonymous listener can
            // only capture an effectively final variable.
            String clickTag = tag;
            iFloatWindow.getView()
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            JSONObject obj = new JSONObject();
                            obj.put("code", 2);
                            // The default tag name is reported for an untagged window, so
                            // JavaScript receives a tag on every click.
                            if (TextUtils.isEmpty(clickTag)) {
                                obj.put("msg", "onClick tag：default_float_window_tag");
                                obj.put("tag", "default_float_window_tag");
                            } else {
                                obj.put("msg", "onClick tag：" + clickTag);
                                obj.put("tag", clickTag);
                            }
                            if (callback != null) {
                                callback.invokeAndKeepAlive(obj);
                            }
                        }
                    });
            iFloatWindow.show();
            JSONObject obj = new JSONObject();
            obj.put("ok", true);
            obj.put("msg", "success");
            callback.invokeAndKeepAlive(obj);
        } catch (Exception e) {
            e.printStackTrace();
            onResult(callback, false, "showIcon error");
        }
    }

    /**
     * The cast to ImageView holds for windows built by initIcon, which always sets an ImageView as
     * the view. An empty iconPath resets the icon to the bundled default. A failing lookup is
     * caught inside and leaves the old image, and the result is still reported as success.
     */
    @UniJSMethod(uiThread = true)
    public void changeIcon(JSONObject options, final UniJSCallback callback) {
        try {
            String tag = "";
            String iconPath = "";
            if (options != null) {
                if (options.containsKey("tag")) {
                    tag = options.getString("tag");
                }
                if (options.containsKey("iconPath")) {
                    iconPath = options.getString("iconPath");
                }
            }
            IFloatWindow iFloatWindow;
            if (TextUtils.isEmpty(tag)) {
                iFloatWindow = FloatWindow.get();
            } else {
                iFloatWindow = FloatWindow.get(tag);
            }
            ImageView icon = (ImageView) iFloatWindow.getView();
            if (!TextUtils.isEmpty(iconPath)) {
                try {
                    icon.setImageResource(IconRes.getIconResId(mUniSDKInstance.getContext(), iconPath));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                icon.setImageResource(R.drawable.ba_float_win_icon);
            }
            JSONObject obj = new JSONObject();
            obj.put("ok", true);
            obj.put("msg", "success");
            callback.invokeAndKeepAlive(obj);
        } catch (Exception e) {
            e.printStackTrace();
            onResult(callback, false, "changeIcon error");
        }
    }

    /**
     * Hides the window found by tag, or the untagged one, and reports "hideIcon error" if the
     * lookup or hide throws.
     */
    @UniJSMethod(uiThread = true)
    public void hideIcon(JSONObject options, UniJSCallback callback) {
        try {
            String tag = "";
            if (options != null) {
                if (options.containsKey("tag")) {
                    tag = options.getString("tag");
                }
            }
            if (TextUtils.isEmpty(tag)) {
                FloatWindow.get().hide();
            } else {
                FloatWindow.get(tag).hide();
            }
            onResult(callback, true, "success");
        } catch (Exception e) {
            e.printStackTrace();
            onResult(callback, false, "hideIcon error");
        }
    }

    @UniJSMethod(uiThread = true)
    public void refreshIcon(JSONObject options, UniJSCallback callback) {
        try {
            String tag = "";
            if (options != null) {
                if (options.containsKey("tag")) {
                    tag = options.getString("tag");
                }
            }
            // If no window exists for the tag, the call fails and the catch reports refreshIcon
            // error.
            if (TextUtils.isEmpty(tag)) {
                // invalidate only asks the existing view to redraw; it does not rebuild the window
                // or reapply any options.
                FloatWindow.get().getView().invalidate();
            } else {
                FloatWindow.get(tag).getView().invalidate();
            }
            onResult(callback, true, "success");
        } catch (Exception e) {
            e.printStackTrace();
            onResult(callback, false, "refreshIcon error");
        }
    }


    /**
     * Both permission outcomes are ignored, so JavaScript gets no report of a granted or refused
     * overlay permission.
     */
    private PermissionListener mPermissionListener = new PermissionListener() {
        @Override
        public void onSuccess() {
        }

        @Override
        public void onFail() {
        }
    };

    /**
     * Window state events are only written to the debug log under TAG and are not forwarded to
     * JavaScript.
     */
    private ViewStateListener mViewStateListener = new ViewStateListener() {
        @Override
        public void onPositionUpdate(int x, int y) {
            Log.d(TAG, "onPositionUpdate: x=" + x + " y=" + y);
        }

        @Override
        public void onShow() {
            Log.d(TAG, "onShow");
        }

        @Override
        public void onHide() {
            Log.d(TAG, "onHide");
        }

        @Override
        public void onDismiss() {
            Log.d(TAG, "onDismiss");
        }

        @Override
        public void onMoveAnimStart() {
            Log.d(TAG, "onMoveAnimStart");
        }

        @Override
        public void onMoveAnimEnd() {
            Log.d(TAG, "onMoveAnimEnd");
        }

        @Override
        public void onBackToDesktop() {
            Log.d(TAG, "onBackToDesktop");
        }
    };

    private void onResult(boolean ok, String msg) {
        onResult(callback, ok, msg, null);
    }

    private void onResult(boolean ok, String msg, List data) {
        onResult(callback, ok, msg, data);
    }

    private void onResult(JSCallback callback, boolean ok, String msg) {
        onResult(callback, ok, msg, null);
    }

    /**
     * Builds the common reply {ok, msg} and adds data only when it is non-null. A null callback is
     * skipped silently. invoke is used rather than invokeAndKeepAlive, so this is a one-shot
     * reply.
     */
    private void onResult(JSCallback callback, boolean ok, String msg, List data) {
        if (null == callback) {
            return;
        }
        JSONObject object = new JSONObject();
        object.put("ok", ok);
        object.put("msg", msg);
        if (data != null) {
            object.put("data", data);
        }
        callback.invoke(object);
    }
}
