/*
 * Extends Content with a series' images, nine descriptive strings in a private MetaData, and a
 * list of seasons, each holding a list of Episode objects. Seasons and episodes are numbered from
 * 1 and both lists grow on demand: addEpisode creates any missing seasons up to the one asked for,
 * Seasons.getEpisode pads that season with empty episodes, and the given ContentInfo becomes the
 * episode's image or media depending on a type code. Reading a season beyond the list gives null
 * rather than creating it.
 */
package org.landeren.tvusb.contents;

import java.util.ArrayList;

public class SeriesContent extends Content {
    /**
     * Position i holds season i+1; addSeason only appends consecutive numbers, which keeps that
     * true.
     */
    private ArrayList<Seasons> mSeasons = new ArrayList<>();
    private MetaData metaData = new MetaData();
    private ContentInfo posterImage, verticalImage, horizontalImage;

    public SeriesContent(){
        posterImage = new ContentInfo();
        verticalImage = new ContentInfo();
        horizontalImage = new ContentInfo();
    }

    /**
     * Appends seasons numbered from the current size plus one up to number, so gaps are filled
     * too. Example: with 2 seasons, number 5 adds seasons 3, 4 and 5, while number 2 or less adds
     * nothing.
     */
    private void addSeason(int number){
        if(getSize() < number){
            for(int i = getSize()+1; i <= number; i++){
                mSeasons.add(new Seasons(i));
            }
        }
    }

    public int getSize() {
        return mSeasons.size();
    }

    /**
     * Season numbers are 1-based; number must be at least 1, since 0 or less reaches get with a
     * negative index and throws.
     */
    public Seasons getSeason(int number){
        if(number - 1 < getSize()){
            return mSeasons.get(number-1);
        } else {
            return null;
        }
    }

    public ContentInfo getPosterImage() {
        return posterImage;
    }

    public void addEpisode(int number, int seasonNumber, String type, ContentInfo contentInfo) {
        // Example: on an empty series, addEpisode(3, 2, "5", info) creates seasons 1 and 2, pads
        // season 2 to episodes 1 to 3 and sets info as the media of episode 3.
        if(getSeason(seasonNumber) == null){
            addSeason(seasonNumber);
        }
        // Type "1" sets the image and "5" the media; any other code changes no episode, though a
        // missing season was already created above.
        switch (type){
            case "1":
                getSeason(seasonNumber).getEpisode(number).setImage(contentInfo);
                break;
            case "5":
                getSeason(seasonNumber).getEpisode(number).setMedia(contentInfo);
                break;
        }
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

    public String getGenre() {
        return metaData.genre;
    }

    public void setGenre(String genre) {
        this.metaData.genre = genre;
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
     * Holds fewer fields than the movie version, all starting as empty strings.
     */
    private static class MetaData {
        private String mainTitle, latinTitle, story, director, genre, year, imdbRate, country, language;

        MetaData(){
            mainTitle = "";
            latinTitle = "";
            story = "";
            director = "";
            genre = "";
            year = "";
            imdbRate = "";
            country = "";
            language = "";
        }
    }

    public static class Seasons {
        private ArrayList<Episode> episodes;
        private int seasonNo;

        Seasons(int number){
            seasonNo = number;
            episodes = new ArrayList<>();
        }

        public Episode getEpisode(int number){
            // Pad the list with empty episodes up to the requested number, at least one
            if(episodes.size() < Math.max(number, 1)){
                for(int i = episodes.size()+1; i <= Math.max(number, 1); i++){
                    episodes.add(new Episode(i));
                }
            }
            // Numbers of 0 or less return the first episode, which the padding above has made sure
            // exists.
            if(number > 0){
                return episodes.get(number-1);
            } else {
                return episodes.get(0);
            }
        }

        public int getSeasonNo(){
            return seasonNo;
        }

        public int getSeasonSize(){
            return episodes.size();
        }

        /**
         * Returns the live list, so changes by the caller alter this season.
         */
        public ArrayList<Episode> getAllEpisodes(){
            return episodes;
        }

        /**
         * Appends without checking or renumbering, so the episode's own number may not match its
         * position.
         */
        public void add(Episode episode){
            episodes.add(episode);
        }

        /**
         * Zero-based and without padding, unlike getEpisode: get(0) is episode 1, and an index
         * past the end throws.
         */
        public Episode get(int number){
            return episodes.get(number);
        }
    }
}
