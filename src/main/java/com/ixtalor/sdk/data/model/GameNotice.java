package com.ixtalor.sdk.data.model;

/**
 * Game notice: title, link of the notice page and plain-text content.
 */
public class GameNotice {
    private final String title;
    private final String href;
    private final String content;

    /**
     * Values are stored as given, without null checks.
     */
    public GameNotice(String title, String href, String content) {
        this.title = title;
        this.href = href;
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public String getHref() {
        return href;
    }

    public String getTitle() {
        return title;
    }
}
