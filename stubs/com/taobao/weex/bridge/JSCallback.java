package com.taobao.weex.bridge;

/**
 * Stand-in for Weex's callback to JavaScript (no registry serves it); invokeAndKeepAlive keeps it.
 */
public interface JSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
