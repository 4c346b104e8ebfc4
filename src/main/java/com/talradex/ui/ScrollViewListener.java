/*
 * Callback interface for reporting a scroll position as an int.
 */
package com.talradex.ui;

public interface ScrollViewListener {
    public void OnScrollToTop(int scroll);
}
