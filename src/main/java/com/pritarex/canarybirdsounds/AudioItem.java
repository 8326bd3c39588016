package com.pritarex.canarybirdsounds;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The url is an asset file name (relative to the playlist folder) for a
 * local track, or a web address for a remote track or a live stream.
 */
public class AudioItem implements Parcelable
{
    /**
     * Where a track comes from; the track types array names one per track.
     */
    public enum Source
    {
        LOCAL,
        REMOTE,
        LIVE;

        public boolean isLive()
        {
            return this == LIVE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.LOCAL);

    public String title;
    public String artist = "";
    public String album = "";
    public String year = "";
    public String url;
    public String description;
    public Source source;

    public AudioItem(String title, String url, String description, Source source)
    {
        this.title = title;
        this.url = url;
        this.description = description;
        this.source = source;
    }

    public static AudioItem empty()
    {
        return EMPTY;
    }

    /**
     * Two items are the same track when their normalized URLs match, whatever their metadata.
     */
    public static boolean isSame(AudioItem a, AudioItem b)
    {
        return a == b || (a != null && b != null && a.url != null && b.url != null
                && normalize(a.url).equalsIgnoreCase(normalize(b.url)));
    }

    /**
     * Trims the URL and drops a trailing slash, so "http://a/b/ " and "http://a/b" compare equal.
     */
    public static String normalize(String url)
    {
        String trimmed = url.trim();
        return trimmed.endsWith("/") ? trimmed.substring(0, trimmed.length() - 1) : trimmed;
    }

    public boolean isLocal()
    {
        return source == Source.LOCAL;
    }

    public boolean isDownloadable()
    {
        return source == Source.REMOTE;
    }

    // A web track's address is worth sharing; an asset's file name is not.
    public boolean showsUrl()
    {
        return source != Source.LOCAL;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof AudioItem))
        {
            return false;
        }
        AudioItem other = (AudioItem)o;
        return Compare.areEqual(title, other.title) && Compare.areEqual(artist, other.artist)
                && Compare.areEqual(album, other.album) && Compare.areEqual(year, other.year)
                && Compare.areEqual(url, other.url) && Compare.areEqual(description, other.description)
                && source == other.source;
    }

    @Override
    public int hashCode()
    {
        return url != null ? url.hashCode() : 0;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(url);
        out.writeString(description);
        out.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            String title = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            AudioItem item = new AudioItem(title, in.readString(), in.readString(), Source.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
