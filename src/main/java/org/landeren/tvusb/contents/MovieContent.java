/*
 * Extends Content with four ContentInfo slots (poster, horizontal and vertical images, media) and
 * fifteen descriptive strings kept in a private MetaData object, which the fifteen getter and
 * setter pairs for them reach directly. The constructor creates all of these objects, so no getter
 * returns null until a setter is given null. MovieGenres is a separate public holder for one
 * genre's list of movies with its paging and error state, read and written through public fields.
 */
package org.landeren.tvusb.contents;

import java.util.ArrayList;

public class MovieContent extends Content {
    /**
     * Created once in the constructor and never replaced, so the setters below change this one
     * object's fields.
     */
    private MetaData metaData;
    private ContentInfo posterImage;
    private ContentInfo horizontalImage, verticalImage, media;

    /**
     * Each ContentInfo starts empty rather than null, so callers can read its path or id before
     * anything is loaded.
     */
    public MovieContent(){
        metaData = new MetaData();
        posterImage = new ContentInfo();
        horizontalImage = new ContentInfo();
        verticalImage = new ContentInfo();
        media = new ContentInfo();
    }

    public ContentInfo getPosterImage() {
        return posterImage;
    }

    public void setPosterImage(ContentInfo posterImage) {
        this.posterImage = posterImage;
    }

    public ContentInfo getVerticalImage() {
        return verticalImage;
    }

    public void setVerticalImage(ContentInfo verticalImage) {
        this.verticalImage = verticalImage;
    }

    public ContentInfo getHorizontalImage() {
        return horizontalImage;
    }

    public void setHorizontalImage(ContentInfo horizontalImage) {
        this.horizontalImage = horizontalImage;
    }

    public ContentInfo getMedia() {
        return media;
    }

    public void setMedia(ContentInfo media) {
        this.media = media;
    }

    public String getMainTitle() {
        return metaData.mainTitle;
    }

    public void setMainTitle(String mainTitle) {
        this.metaData.mainTitle = mainTitle;
    }

    public String getLatinTitle() {
        return metaData.latinTitle;
    }

    public void setLatinTitle(String latinTitle) {
        this.metaData.latinTitle = latinTitle;
    }

    public String getStory() {
        return metaData.story;
    }

    public void setStory(String story) {
        this.metaData.story = story;
    }

    public String getDirector() {
        return metaData.director;
    }

    public void setDirector(String director) {
        this.metaData.director = director;
    }

    public String getProducer() {
        return metaData.producer;
    }

    public void setProducer(String producer) {
        this.metaData.producer = producer;
    }

    public String getCast() {
        return metaData.cast;
    }

    public void setCast(String cast) {
        this.metaData.cast = cast;
    }

    public String getAbout() {
        return metaData.about;
    }

    public void setAbout(String about) {
        this.metaData.about = about;
    }

    public String getGenre() {
        return metaData.genre;
    }

    public void setGenre(String genre) {
        this.metaData.genre = genre;
    }

    public String getWriter() {
        return metaData.writer;
    }

    public void setWriter(String writer) {
        this.metaData.writer = writer;
    }

    public String getYear() {
        return metaData.year;
    }

    public void setYear(String year) {
        this.metaData.year = year;
    }

    public String getImdbRate() {
        return metaData.imdbRate;
    }

    public void setImdbRate(String imdbRate) {
        this.metaData.imdbRate = imdbRate;
    }

    public String getQuality() {
        return metaData.quality;
    }

    public void setQuality(String quality) {
        this.metaData.quality = quality;
    }

    public String getLength() {
        return metaData.length;
    }

    public void setLength(String length) {
        this.metaData.length = length;
    }

    public String getCountry() {
        return metaData.country;
    }

    public void setCountry(String country) {
        this.metaData.country = country;
    }

    public String getLanguage() {
        return metaData.language;
    }

    public void setLanguage(String language) {
        this.metaData.language = language;
    }

    /**
     * Static and private, so only this file reaches its fields; every field starts as an empty
     * string, so unset metadata reads back as "".
     */
    private static class MetaData {
        private String mainTitle, latinTitle, story, director, producer,
                cast, about, genre, writer, year, imdbRate, quality,
                length, country, language;

        MetaData(){
            mainTitle = "";
            latinTitle = "";
            story = "";
            director = "";
            producer = "";
            cast = "";
            about = "";
            genre = "";
            writer = "";
            year = "";
            imdbRate = "";
            quality = "";
            length = "";
            country = "";
            language = "";
        }
    }

    /**
     * Public fields and no methods: whoever fills or reads a genre works on these fields directly.
     */
    public static class MovieGenres {
        public ArrayList<MovieContent> movies;
        /**
         * The -1 initializer runs before the constructor body, which sets pages to 0, so a new
         * instance always has pages 0 and pageCount 0.
         */
        public int pageCount = 0, pages = -1;
        /**
         * Both flags start false and nothing in this class changes them.
         */
        public boolean isEmpty = false, hasError = false;
        public String genreName = "";
        public MovieGenres(){
            pages = 0;
            pageCount = 0;
            // The movies list starts empty, never null.
            movies = new ArrayList<>();
        }
    }
}
