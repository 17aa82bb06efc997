/*
 * Wraps its children in a FrameLayout that can hide the real window visibility from them. While
 * keep is set, every dispatch reaches them as VISIBLE; otherwise the real value passes through.
 * setKeep and reassert push an extra dispatch at once, and each dispatch is recorded through the
 * GameWebView's note.
 */
package com.garvanor.play;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

// KV 外层 frame：keep=true 时把派发给子视图的窗口可见性一律改成 VISIBLE，
// keep=false 时原样透传；每次派发都记到诊断日志。
final class KvFrame extends FrameLayout {
    private final GameWebView webView; // 诊断日志
    private boolean keep;

    KvFrame(Context context, GameWebView webView, boolean keep) {
        super(context);
        this.webView = webView;
        this.keep = keep;
    }

    void setKeep(boolean keep) {
        if (this.keep != keep) {
            this.keep = keep;
            if (isAttachedToWindow()) {
                // 状态变了立刻补派一次：keep 时强制 VISIBLE，否则恢复成真实的窗口可见性
                super.dispatchWindowVisibilityChanged(keep ? View.VISIBLE : getWindowVisibility());
            }
        }
    }

    // 先派发 GONE 再派发 VISIBLE，让子视图重新走一遍隐藏→显示。
    void reassert() {
        if (!isAttachedToWindow()) return;
        if (webView != null) webView.note("fre");
        super.dispatchWindowVisibilityChanged(View.GONE);
        super.dispatchWindowVisibilityChanged(View.VISIBLE);
    }

    @Override
    public void dispatchWindowVisibilityChanged(int visibility) {
        if (webView != null) webView.note("f" + visibility);
        // The log records the incoming value, so it shows the real window state even when the
        // children receive VISIBLE.
        super.dispatchWindowVisibilityChanged(keep ? View.VISIBLE : visibility);
    }
}
