package com.mivorio.dev378700.app440170;

/**
 * One track in the offline cache: its file name under the cache directory, its status, its
 * download progress and whether its file is downloaded (pinned).
 */
public class CacheItem {
    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public Status status = Status.NONE;
    public String fileName = "";
    public boolean pinned;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
