/*
 * Holds the data of one playlist track and carries it between components as a Parcelable. The Type
 * decides how the uri is used: an asset name, a remote file, or a live stream. matches and areSame
 * treat two items as the same track when uri and title agree. writeToParcel and CREATOR must keep
 * the same field order.
 */
package net.mivorio.dev353832.app351666;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. Its uri is an asset file name relative to the playlist folder, or a URL
 * for remote files and live streams.
 */
public class AudioItem implements Parcelable {

    /**
     * The track types, written in the {@code _track_types} arrays by their names (e.g. "ASSET").
     * An EXPANDABLE entry names a remote .m3u or .pls list; building the playlist replaces it by the
     * list's entries, so no AudioItem keeps that type.
     */
    public enum Type {
        ASSET, REMOTE, LIVE_STREAM, EXPANDABLE;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        public boolean isExpandable() {
            return this == EXPANDABLE;
        }

        static Type parse(String name) {
            // Trimming and upper-casing with Locale.ROOT lets " asset " parse without
            // locale-specific case rules. An unknown name throws IllegalArgumentException.
            return valueOf(name.trim().toUpperCase(Locale.ROOT));
        }
    }

    /**
     * The uri is null, so matches is false for this item against anything.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.ASSET);

    public String title;
    public String description;
    public String uri;
    public String artist;
    public String album;
    public String year;
    public Type type;

    AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A stand-in for "no item": never null and matching no real track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** Remote files and live streams. */
    public boolean isRemote() {
        return type == Type.REMOTE || type == Type.LIVE_STREAM;
    }

    public boolean hasShareableUri() {
        // Only remote items with an http or https uri count. Assets never do.
        return isRemote() && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** Same uri and title. An item without a uri (such as empty()) matches nothing. */
    public boolean matches(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri) && TextUtils.equals(title, other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // a == b also covers both being null. A null a against a non-null b gives false.
        return a == b || (a != null && a.matches(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Fields are written in the order CREATOR reads them. type is written by name and must not
        // be null here.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the four reads follow the write order:
            // uri, title, description, type.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
