package com.mivorio.dev378700.app440170;

/**
 * A live stream's Shoutcast stats as TrackInfoLoader reads them from the server's /7.html.
 * empty() is one shared instance: callers compare with it by identity and then show the item's
 * own title alone.
 */
final class TrackData {
    private static final TrackData EMPTY = new TrackData(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    // Nonzero while the server has a source connected.
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String title;

    TrackData(int currentListeners, int online, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String title) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.title = title;
    }

    static TrackData empty() {
        return EMPTY;
    }

    /**
     * The song the stream plays now, or "" when the server names none.
     */
    String getTitle() {
        return title;
    }
}
