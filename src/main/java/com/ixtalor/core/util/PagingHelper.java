package com.ixtalor.core.util;

/**
 * Tracks the page a list has loaded up to.
 */
public class PagingHelper {
    private int page = 1;

    public static PagingHelper create() {
        return new PagingHelper();
    }

    /**
     * The page to request: the next one for LoadMore, the current one for Append, else the first.
     */
    public int getCurrentPage(ViewRefreshState state) {
        switch (state) {
            case LoadMore:
                // LoadMore moves the page on before returning it, so each call asks for one page
                // further.
                return ++page;
            case Append:
                return page;
            default:
                // Every other state resets to page 1.
                return page = 1;
        }
    }
}
