package com.vellano.g.ade.offline;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. Its url is a bundled asset's file name (no "://", found under
 * assets/&lt;playlist folder&gt;/), a remote file's URL or a live stream's URL.
 */
public final class AudioItem implements Parcelable {
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.FILE);

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };

    public String title;
    public String description;
    public String url;
    public String artist;
    public String album;
    public String year;
    public Source source;

    /**
     * A file plays to its end; a live stream has no end and is never cached.
     */
    public enum Source {
        FILE,
        STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    AudioItem(final String url, final String title, final String description, final Source source) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    private AudioItem(final Parcel in) {
        this.title = in.readString();
        this.description = in.readString();
        this.url = in.readString();
        this.artist = in.readString();
        this.album = in.readString();
        this.year = in.readString();
        this.source = Source.valueOf(in.readString());
    }

    /**
     * The shared item that stands for "no track"; it matches no track of a playlist.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * True when both are null or both are the same track (see matches).
     */
    public static boolean areSame(final AudioItem a, final AudioItem b) {
        return a == null ? b == null : a.matches(b);
    }

    public boolean isAsset() {
        return !this.url.contains("://");
    }

    public boolean isShareable() {
        return !isAsset();
    }

    public boolean canCache() {
        return !isAsset() && !this.source.isLiveStream();
    }

    /**
     * The same track: the same url. False for null.
     */
    public boolean matches(final AudioItem other) {
        return other != null && TextUtils.equals(this.url, other.url);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeString(this.title);
        out.writeString(this.description);
        out.writeString(this.url);
        out.writeString(this.artist);
        out.writeString(this.album);
        out.writeString(this.year);
        out.writeString(this.source.name());
    }
}
