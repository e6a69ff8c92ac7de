/*
 * Tests the Float uni-app module directly, calling its methods with JSON options and checking the
 * resulting windows through HostExample's describe and touch helpers. Setup grants the overlay
 * permission and gives the module a fresh Robolectric activity as its page, and replies collect in
 * a Replies that prints nothing.
 */
package com.ba.floatwindow;

import static com.alibaba.fastjson.JSON.parseObject;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.ba.HostExample;
import com.ba.HostExample.Replies;
import com.yhao.floatwindow.FloatWindow;

import io.dcloud.feature.uniapp.common.PageInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

/** Each test has tags of its own: the windows stay registered from test to test. */
@RunWith(RobolectricTestRunner.class)
public class FloatTest {
    private final Float module = new Float();
    private final Replies replies = new Replies(null);

    @Before
    public void setUp() {
        // Without the permission the window builder opens the overlay settings screen and reports
        // failure instead of success.
        ShadowSettings.setCanDrawOverlays(true);
        module.mUniSDKInstance = new PageInstance(Robolectric.setupActivity(Activity.class));
    }

    private static String window(String tag) {
        return HostExample.describe(FloatWindow.get(tag));
    }

    @Test
    public void initIconBuildsAHiddenWindowByScreenRatiosOnceATag() {
        module.initIcon(parseObject("{tag:'init',widthRatio:0.25,heightRatio:0.1,xRatio:0.5,yRatio:0.5}"), replies);
        assertEquals(true, replies.last().get("ok"));
        // The screen is 320 x 470: width, height and x are shares of its width, y of its height.
        assertEquals("hidden x=160 y=235 width=80 height=32 image=ba_float_win_icon", window("init"));
        // A second initIcon on a tag already used fails and leaves the first window exactly as it
        // was, icon included.
        module.initIcon(parseObject("{tag:'init',iconPath:'ba_keepalive_icon'}"), replies);
        assertEquals("initIcon error", replies.last().get("msg"));
        assertEquals("hidden x=160 y=235 width=80 height=32 image=ba_float_win_icon", window("init"));
    }

    @Test
    public void showIconShowsTheWindowWhoseTapsAnswerItsTagRefreshIconRedrawsItAndHideIconHidesIt() {
        module.initIcon(parseObject("{tag:'show'}"), replies);
        module.showIcon(parseObject("{tag:'show'}"), replies);
        assertEquals("shown", window("show").split(" ")[0]);
        // Each tap brings a kept-alive reply naming the tag, as the message list below shows.
        HostExample.touch(FloatWindow.get("show"), 0, 0);
        HostExample.touch(FloatWindow.get("show"), 0, 0);
        assertEquals(true, replies.keptAlive);
        // Clearing the flag first means the check below sees only the redraw that refreshIcon
        // caused.
        shadowOf(FloatWindow.get("show").getView()).clearWasInvalidated();
        module.refreshIcon(parseObject("{tag:'show'}"), replies);
        assertEquals(true, shadowOf(FloatWindow.get("show").getView()).wasInvalidated());
        module.hideIcon(parseObject("{tag:'show'}"), replies);
        assertEquals("hidden", window("show").split(" ")[0]);
        assertEquals("[success, success, onClick tag：show, onClick tag：show, success, success]", replies.messages());
        // Null options fall back to the untagged default window, whose taps report the tag
        // default_float_window_tag.
        module.initIcon(null, replies);
        module.showIcon(null, replies);
        HostExample.touch(FloatWindow.get(), 0, 0);
        assertEquals("default_float_window_tag", replies.last().get("tag"));
        // The test passes if neither this null-callback call nor the tap after it throws.
        module.showIcon(parseObject("{tag:'show'}"), null);
        HostExample.touch(FloatWindow.get("show"), 0, 0);
    }

    @Test
    public void changeIconPutsTheNamedIconOrTheDefaultIntoTheWindow() {
        // An unknown name leaves the icon without an image.
        module.initIcon(parseObject("{tag:'change',iconPath:'no_such_icon'}"), replies);
        // With no ratios given the window is 48 by 48 at x 256 and y 376, which is 0.8 of the 320
        // by 470 screen each way.
        assertEquals("hidden x=256 y=376 width=48 height=48 image=none", window("change"));
        module.changeIcon(parseObject("{tag:'change',iconPath:'ba_keepalive_icon'}"), replies);
        assertEquals("hidden x=256 y=376 width=48 height=48 image=ba_keepalive_icon", window("change"));
        module.changeIcon(parseObject("{tag:'change'}"), replies);
        assertEquals("hidden x=256 y=376 width=48 height=48 image=ba_float_win_icon", window("change"));
        assertEquals(true, replies.last().get("ok"));
    }

    @Test
    public void aTagWithNoWindowFailsEveryCall() {
        module.showIcon(parseObject("{tag:'none'}"), replies);
        module.changeIcon(parseObject("{tag:'none'}"), replies);
        module.hideIcon(parseObject("{tag:'none'}"), replies);
        module.refreshIcon(parseObject("{tag:'none'}"), replies);
        // Each call names its own method in the error message.
        assertEquals("[showIcon error, changeIcon error, hideIcon error, refreshIcon error]", replies.messages());
    }

    @Test
    public void moveTypeOutOfRangeSlidesToTheNearerEdgeWithItsMargin() {
        module.initIcon(parseObject("{tag:'slide',moveType:9,slideLeftMargin:10,slideRightMargin:20}"), replies);
        module.showIcon(parseObject("{tag:'slide'}"), replies);
        // Dragging 150 left leaves x at 106, so the centre 106 + 24 = 130 lies left of 160 and the
        // window slides to the left margin 10; y becomes 376 + 30 = 406.
        HostExample.touch(FloatWindow.get("slide"), -150, 30);
        assertEquals("shown x=10 y=406", window("slide").substring(0, 16));
        // Dragging 150 right reaches x 160 with centre 184, past 160, so it slides to 320 - 48 -
        // 20 = 252.
        HostExample.touch(FloatWindow.get("slide"), 150, 0);
        assertEquals("shown x=252 y=406", window("slide").substring(0, 17));
        // Drags and slides send no replies, so only those of initIcon and showIcon are there.
        assertEquals(2, replies.all.size());
    }
}
