package com.garvevik.booing;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One sound of a playlist: its address, texts and kind.
 */
public class AudioItem implements Parcelable {

  /** Where a sound comes from. */
  public enum Type {
    /** A file of the app's assets. */
    ASSET,
    /** A file on the device. */
    FILE,
    /** A file on a web server, which can be downloaded. */
    URL,
    /** An endless stream on a web server. */
    LIVE_STREAM;

    public boolean isLiveStream() {
      return this == LIVE_STREAM;
    }

    /**
     * Reads a track type as named in the track types array: "asset", "file", "url" or
     * "stream". Anything else is an asset.
     */
    static Type of(String name) {
      if ("file".equalsIgnoreCase(name)) {
        return FILE;
      }
      if ("url".equalsIgnoreCase(name)) {
        return URL;
      }
      if ("stream".equalsIgnoreCase(name)) {
        return LIVE_STREAM;
      }
      return ASSET;
    }
  }

  public String uri;
  public String title;
  public String description;
  public String author;
  public String authorUrl;
  public String authorDescription;
  public Type type;

  public AudioItem(String uri, String title, String description, Type type) {
    this.uri = uri;
    this.title = title;
    this.description = description;
    this.type = type;
  }

  protected AudioItem(Parcel in) {
    uri = in.readString();
    title = in.readString();
    description = in.readString();
    author = in.readString();
    authorUrl = in.readString();
    authorDescription = in.readString();
    type = Type.valueOf(in.readString());
  }

  /** Returns an item with no address. */
  public static AudioItem empty() {
    return new AudioItem("", "", "", Type.ASSET);
  }

  /** Returns true if both items exist and have the same type and address. */
  public static boolean isSame(AudioItem a, AudioItem b) {
    return a != null && b != null && a.type == b.type && EqualityUtils.areEqual(a.uri, b.uri);
  }

  /** Returns the last path segment of an address, without its query or fragment. */
  public static String fileNameOf(String uri) {
    String name = uri;
    int end = name.length();
    int query = name.indexOf('?');
    if (query >= 0) {
      end = query;
    }
    int fragment = name.indexOf('#');
    if (fragment >= 0 && fragment < end) {
      end = fragment;
    }
    name = name.substring(0, end);
    return name.substring(name.lastIndexOf('/') + 1);
  }

  public boolean isAsset() {
    return type == Type.ASSET;
  }

  public boolean isUrl() {
    return type == Type.URL || type == Type.LIVE_STREAM;
  }

  public boolean isDownloadable() {
    return type == Type.URL;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof AudioItem)) {
      return false;
    }
    AudioItem other = (AudioItem)o;
    return type == other.type && EqualityUtils.areEqual(uri, other.uri)
      && EqualityUtils.areEqual(title, other.title)
      && EqualityUtils.areEqual(description, other.description)
      && EqualityUtils.areEqual(author, other.author)
      && EqualityUtils.areEqual(authorUrl, other.authorUrl)
      && EqualityUtils.areEqual(authorDescription, other.authorDescription);
  }

  @Override
  public int hashCode() {
    return uri != null ? uri.hashCode() : 0;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(uri);
    dest.writeString(title);
    dest.writeString(description);
    dest.writeString(author);
    dest.writeString(authorUrl);
    dest.writeString(authorDescription);
    dest.writeString(type.name());
  }

  public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
    @Override
    public AudioItem createFromParcel(Parcel in) {
      return new AudioItem(in);
    }

    @Override
    public AudioItem[] newArray(int size) {
      return new AudioItem[size];
    }
  };
}
