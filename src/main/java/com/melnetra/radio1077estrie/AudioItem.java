/*
 * One playlist track. Its identity is the uri plus the type, so the same uri with a different type
 * counts as another track. The type is parsed from a resource token or inferred from the uri. The
 * item crosses component boundaries as a Parcelable that carries all seven fields.
 */
package com.melnetra.radio1077estrie;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: a bundled asset, a remote file or a live stream. */
public class AudioItem implements Parcelable {
    /**
     * Its null uri keeps isRemote and isDownloadable false for it.
     */
    private static final AudioItem EMPTY = new AudioItem(null, "", "", TrackType.FILE);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public enum TrackType {
        ASSET,
        FILE,
        STREAM;

        public boolean isStream() {
            return this == STREAM;
        }

        /** The named type; an empty or unknown token is inferred from the file. */
        static TrackType parse(String token, String file) {
            if (token != null) {
                for (TrackType type : values()) {
                    // Matching ignores case and surrounding spaces, so " Stream " gives STREAM.
                    if (type.name().equalsIgnoreCase(token.trim())) {
                        return type;
                    }
                }
            }
            // With no "://" the file is taken as a bundled asset, so "intro.mp3" gives ASSET.
            if (file == null || !file.contains("://")) {
                return ASSET;
            }
            // A remote file becomes STREAM when it is a playlist URL and FILE otherwise.
            return Playlist.isPlaylistUrl(file) ? STREAM : FILE;
        }
    }

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The shared item that stands for "no track"; it is never the same as a real item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && b != null && a.isSameAs(b);
    }

    public boolean isSameAs(AudioItem other) {
        // The same object always matches; otherwise both uri and type must be equal, and a null
        // uri matches nothing but the item itself.
        return other != null && (other == this || (uri != null && uri.equals(other.uri) && type == other.type));
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isRemote() {
        // Only http and https count, and the prefix check is case-sensitive.
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isDownloadable() {
        // A remote stream is not downloadable; only remote files are.
        return type == TrackType.FILE && isRemote();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // A null type is written as FILE, so createFromParcel's valueOf always receives a valid
        // name.
        out.writeString(type == null ? TrackType.FILE.name() : type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The constructor takes the first three strings in the order they were written, and
            // the type is filled in last.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
