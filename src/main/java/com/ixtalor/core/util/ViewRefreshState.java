/*
 * Four refresh modes for a view: default, refresh, load more, append.
 */
package com.ixtalor.core.util;

/**
 * 视图刷新状态
 */
public enum ViewRefreshState {
    Default,
    Refresh,
    LoadMore,
    Append
}
