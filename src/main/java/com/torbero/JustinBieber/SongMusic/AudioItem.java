/*
 * Carries a track's address, type and display metadata between components as a Parcelable, and
 * sorts the address into web URL, packaged asset or other. isSameItem compares addresses loosely,
 * while equals compares every field.
 */
package com.torbero.JustinBieber.SongMusic;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/** One playlist entry: an asset, a web file, a live stream or a remote playlist to expand. */
public class AudioItem implements Parcelable {

    /** Kinds of entry; the track_types array holds their lower-case names. */
    public enum Type {
        FILE, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * One shared instance is returned by every empty() call; the static block sets its album,
     * artist and year to "".
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    static {
        EMPTY.album = EMPTY.artist = EMPTY.year = "";
    }

    public String title, album, artist, year, description, uri;
    public Type type = Type.FILE;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isWebUrl() {
        return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7) || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    public boolean isCacheable() {
        // Only whole files from the web can be downloaded into the cache; live streams and
        // playlists cannot.
        return isWebUrl() && type == Type.FILE;
    }

    /** A name relative to the playlist's asset folder: no "scheme:" prefix and not an absolute path. */
    public boolean isAsset() {
        return uri != null && !uri.startsWith("/") && !uri.matches("(?s)[A-Za-z][A-Za-z0-9+.-]*:.*");
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        return a == b || a != null && b != null && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    public static String normalizeUri(String uri) {
        // null becomes "", so two items whose uris are both null count as the same item.
        String s = uri == null ? "" : uri.trim();
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) return false;
        AudioItem a = (AudioItem) o;
        // Unlike isSameItem, every field must match exactly, so the same track with different
        // metadata is not equal.
        return Objects.equals(uri, a.uri) && Objects.equals(title, a.title) && Objects.equals(album, a.album)
                && Objects.equals(artist, a.artist) && Objects.equals(year, a.year)
                && Objects.equals(description, a.description) && type == a.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, title, album, artist, year, description, type);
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
        // The enum is written by name, and the fields follow the order in which CREATOR reads
        // them.
        out.writeString(type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the four reads take uri, title,
            // description and type in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
