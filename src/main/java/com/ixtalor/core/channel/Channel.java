/*
 * Four strings fixed at construction, with no setters. The constructor is package-private, so only
 * code in this package, such as ChannelReader, can create one.
 */
package com.ixtalor.core.channel;

/**
 * The distribution channel the game was installed through, and the game it belongs to.
 */
public class Channel {
    private final String channelId;
    private final String channelName;
    private final String gameId;
    private final String gameName;

    /**
     * Values come straight from the database row, so a NULL column arrives here as null.
     */
    Channel(String channelId, String channelName, String gameId, String gameName) {
        this.channelId = channelId;
        this.channelName = channelName;
        this.gameId = gameId;
        this.gameName = gameName;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getChannelName() {
        return channelName;
    }

    public String getGameId() {
        return gameId;
    }

    public String getGameName() {
        return gameName;
    }
}
