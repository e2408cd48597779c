package fr.norvivan.andalous;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a {@link Playlist}: an asset file, a remote file, a live stream or an M3U list.
 */
public class AudioItem implements Parcelable {

    /**
     * Where the track comes from. Its string form (in the track-type arrays and the JSON file) is
     * mapped by {@link Playlist}.
     */
    public enum TrackType {
        ASSET, URL, STREAM, PLAYLIST;

        /** A live Shoutcast/Icecast stream. */
        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

    /** Asset path relative to the playlist folder, or an http(s) URL; the cache key. */
    public String uri;
    public String title, description;
    /** From an M3U "#EXTINF:dur,artist - title" line, else null. */
    public String artist, album, year;
    /** Never null. */
    public TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** The uri is a network address. */
    public boolean isRemote() {
        return type == TrackType.URL || type == TrackType.STREAM;
    }

    /** A remote file the audio cache may download. */
    public boolean isCacheable() {
        return type == TrackType.URL;
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    /** A shared sentinel that is never the same as any item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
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
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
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
