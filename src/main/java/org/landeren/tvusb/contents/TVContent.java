package org.landeren.tvusb.contents;

import android.os.Parcel;

import java.util.ArrayList;

/**
 * Channel item; a world flag marks channels from the per-country lists.
 */
public class TVContent extends Content {
    private String genre = "";
    private ContentInfo media;
    private boolean isWorld = false;

    public TVContent(){
        super();
        media = new ContentInfo();
    }

    /**
     * Only media is restored; title, id, genre and world flag come back at their defaults, since
     * writeToParcel writes only media.
     */
    public TVContent(Parcel in) {
        super();
        this.media = in.readParcelable(ContentInfo.class.getClassLoader());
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
        dest.writeParcelable(this.media, flags);
    }

    public static class TVGenres {
        public ArrayList<TVContent> tv;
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
