package com.mivorio.dev378700.app440170;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. It is Parcelable, so a screen can keep it in its saved state and hand it
 * to a service in an Intent.
 */
public class AudioItem implements Parcelable {
    /**
     * How a track is played: an asset packed with the app, a file on the web (which can be
     * downloaded to the cache), or a live stream.
     */
    public enum StreamType {
        ASSET, FILE, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * Reads a track type from a screen's track types array ("asset", "file" or "live"). An
         * empty or unknown type is FILE for a web URL and ASSET otherwise.
         */
        static StreamType fromTrackType(String type, String url) {
            for (StreamType streamType : values()) {
                if (streamType.name().equals(type == null ? "" : type.trim().toUpperCase(Locale.US))) {
                    return streamType;
                }
            }
            return isWebUrl(url) ? FILE : ASSET;
        }
    }

    public String title;
    public String description;
    /** The asset path (relative to the playlist's folder) or the web URL. */
    public String url;
    public String artist;
    public String album;
    public String year;
    public StreamType stream;

    public AudioItem(String title, String description, String url, StreamType stream) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.stream = stream != null ? stream : StreamType.ASSET;
    }

    /** An item that stands for no track: it has no URL and is the same as no real track. */
    public static AudioItem none() {
        return new AudioItem("", "", "", StreamType.ASSET);
    }

    /** True when both are null, or both are the same track. */
    public static boolean isSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    /** The same track: same URL, title, description and stream type. */
    public boolean isSameAs(AudioItem other) {
        return other != null && TextUtils.equals(url, other.url) && TextUtils.equals(title, other.title)
                && TextUtils.equals(description, other.description) && stream == other.stream;
    }

    public boolean isAsset() {
        return stream == StreamType.ASSET;
    }

    /** A web URL that is shared along with the title; assets have none. */
    public boolean hasUrl() {
        return isWebUrl(url);
    }

    /** A file on the web that the cache can download; assets and live streams are not. */
    public boolean isDownloadable() {
        return stream == StreamType.FILE && hasUrl();
    }

    static boolean isWebUrl(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(url);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(stream.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.stream = StreamType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
