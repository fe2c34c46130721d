/*
 * Holds an episode number and two ContentInfo slots, media and image, which stay null until set;
 * SeriesContent.Seasons creates episodes numbered from 1 and addEpisode fills the slots.
 */
package org.landeren.tvusb.contents;

import org.landeren.tvusb.contents.Content.ContentInfo;

public class Episode {
    private int    number;
    private ContentInfo media;
    private ContentInfo image;

    public Episode(int number){
        this.number = number;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public ContentInfo getMedia() {
        return media;
    }

    public void setMedia(ContentInfo media) {
        this.media = media;
    }

    public ContentInfo getImage() {
        return image;
    }

    public void setImage(ContentInfo image) {
        this.image = image;
    }
}
