/*
 * Describes a TV channel: Content plus a genre, a media ContentInfo and a flag marking world
 * channels, which ContentCache also tracks by title. It parcels itself by writing the Content
 * fields first and then its own three, and its CREATOR hides the one in Content so that Android
 * rebuilds a TVContent. TVGenres holds one genre's channel list with its paging and error state.
 */
package org.landeren.tvusb.contents;

import android.os.Parcel;

import java.util.ArrayList;

public class TVContent extends Content {
    private String genre = "";
    private ContentInfo media;
    private boolean isWorld = false;

    public TVContent(){
        super();
        media = new ContentInfo();
    }

    /**
     * Reads the Content fields, then media, genre and the world flag, in writeToParcel's order.
     */
    public TVContent(Parcel in) {
        super(in);
        this.media = in.readParcelable(ContentInfo.class.getClassLoader());
        this.genre = in.readString();
        this.isWorld = in.readByte() != 0;
    }

    public ContentInfo getMedia() {
        return media;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public void setMedia(ContentInfo media) {
        this.media = media;
    }

    public boolean isWorld() {
        return isWorld;
    }

    public void setWorld(boolean world) {
        isWorld = world;
    }
    public static final Creator CREATOR = new Creator() {
        @Override
        public TVContent createFromParcel(Parcel in) {
            return new TVContent(in);
        }

        @Override
        public TVContent[] newArray(int size) {
            return new TVContent[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base fields must come first, because the Parcel constructor calls super(in) before
        // reading media, genre and the flag.
        super.writeToParcel(dest, flags);
        dest.writeParcelable(this.media, flags);
        dest.writeString(this.genre);
        dest.writeByte((byte) (this.isWorld ? 1 : 0));
    }

    public static class TVGenres {
        public ArrayList<TVContent> tv;
        /**
         * The constructor body runs after the -1 initializer and sets pages to 0.
         */
        public int pageCount = 0, pages = -1;
        public boolean isEmpty = false, hasError = false;
        public String genreName = "";
        public TVGenres(){
            pages = 0;
            pageCount = 0;
            tv = new ArrayList<>();
        }
    }
}
