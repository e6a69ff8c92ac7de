package io.dcloud.feature.uniapp.bridge;

import com.taobao.weex.bridge.JSCallback;

/**
 * Stand-in for the uni-app host's callback to JavaScript (no registry serves it).
 */
public interface UniJSCallback extends JSCallback {
}
