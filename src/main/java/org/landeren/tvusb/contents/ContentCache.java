/*
 * Keeps one shared instance holding the item currently chosen of each kind (movie, TV channel,
 * series, episode, app), the world TV groups and search results, and the favourites list.
 * addToFaves and removeFromFaves take a MOVIE, TV or SERIES code and act on the item last stored
 * with the matching setter, so that setter must be called first; for a world channel,
 * setWorldTVFaveCache must also have supplied a list. reset drops everything except the episode.
 */
package org.landeren.tvusb.contents;

import java.util.ArrayList;

public class ContentCache {
    /**
     * Codes for addToFaves and removeFromFaves; any other value makes both methods do nothing.
     */
    public static final int MOVIE = 1, TV = 2, SERIES = 3;
    private static final ContentCache CACHE = new ContentCache();
    private MovieContent movie = null;
    private SeriesContent series = null;
    private TVContent tv = null;
    /**
     * Wildcard list; the unchecked casts in addToFaves let items of any subtype go in, and they
     * are read back as Content.
     */
    private ArrayList<? extends Content> faves = new ArrayList<>();
    private AppContent app;
    private WorldTVContent worldTV = null;
    private ArrayList<TVContent> worldTVSearch;
    /**
     * Titles of world channels marked as faves; stays null until setWorldTVFaveCache, and both
     * fave methods read it on the world path.
     */
    private ArrayList<String> worldTVFaveCache = null;
    private Episode episode;
    public static ContentCache getCache(){
        return CACHE;
    }
    private ContentCache(){
    }

    public void setWorldTVFaveCache(ArrayList<String> worldTVFaveCache) {
        this.worldTVFaveCache = worldTVFaveCache;
    }

    public ArrayList<TVContent> getWorldTVSearch() {
        return worldTVSearch;
    }

    public void setWorldTVSearch(ArrayList<TVContent> worldTVSearch) {
        this.worldTVSearch = worldTVSearch;
    }

    public AppContent getApp() {
        return app;
    }

    public void setApp(AppContent app) {
        this.app = app;
    }

    public Episode getEpisode() {
        return episode;
    }

    public void setEpisode(Episode episode) {
        this.episode = episode;
    }

    public SeriesContent getSeries() {
        return series;
    }

    public void setSeries(SeriesContent series) {
        this.series = series;
    }

    public MovieContent getMovie() {
        return movie;
    }

    public void setMovie(MovieContent movie) {
        this.movie = movie;
    }

    public TVContent getTv() {
        return tv;
    }

    public void setTv(TVContent tv) {
        this.tv = tv;
    }

    public WorldTVContent getWorldTVArray() {
        return worldTV;
    }

    public void setWorldTVArray(WorldTVContent worldTVArray) {
        this.worldTV = worldTVArray;
    }

    /**
     * Replaces faves with a new empty list instead of clearing it, so a list given to setFaves is
     * left untouched.
     */
    public void reset(){
        movie = null;
        tv = null;
        series = null;
        faves = new ArrayList<>();
        worldTV = null;
        worldTVSearch = null;
        worldTVFaveCache = null;
        app = null;
    }

    public void addToFaves(int content){
        boolean found = false;
        if(content == MOVIE){
            ((ArrayList<MovieContent>)faves).add(movie);
            movie.setFave(true);
        } else if(content == TV){
            // World channels are matched by title: if a fave already has the same title, nothing
            // is added and the fave flag is not touched. Example: faves holds a channel titled X
            // and tv is titled X, so found becomes true and both lists stay as they were. Other
            // channels, movies and series are added with no duplicate check.
            if(tv.isWorld()){
                for(Content fave : faves){
                    if (fave.getTitle().equals(tv.getTitle())){
                        found = true;
                        break;
                    }
                }
                if(!found) {
                    worldTVFaveCache.add(tv.getTitle());
                    ((ArrayList<TVContent>) faves).add(tv);
                    tv.setFave(true);
                }
            } else {
                ((ArrayList<TVContent>) faves).add(tv);
                tv.setFave(true);
            }
        } else if (content == SERIES){
            ((ArrayList<SeriesContent>) faves).add(series);
            series.setFave(true);
        }
    }

    /**
     * Finds the item by cID, removes only the first match and clears its flag; with no match the
     * list and the flag stay unchanged.
     */
    public void removeFromFaves(int content){
        if(content == MOVIE){
            for (int i = 0; i < faves.size(); i++) {
                if (movie.getcID().equals(faves.get(i).getcID())) {
                    faves.remove(i);
                    movie.setFave(false);
                    break;
                }
            }
        } else if(content == TV){
            for (int i = 0; i < faves.size(); i++) {
                if (tv.getcID().equals(faves.get(i).getcID())) {
                    faves.remove(i);
                    tv.setFave(false);
                    break;
                }
            }
            // World channels also lose their title from worldTVFaveCache, which clears the flag
            // even when faves held no match.
            if(tv.isWorld()) {
                for (int i = 0; i < worldTVFaveCache.size(); i++) {
                    if (worldTVFaveCache.get(i).equals(tv.getTitle())) {
                        worldTVFaveCache.remove(i);
                        tv.setFave(false);
                        break;
                    }
                }
            }
        } else if(content == SERIES){
            for (int i = 0; i < faves.size(); i++) {
                if (series.getcID().equals(faves.get(i).getcID())) {
                    faves.remove(i);
                    series.setFave(false);
                    break;
                }
            }
        }
    }

    public void setFaves(ArrayList<? extends Content> faves) {
        this.faves = faves;
    }
}
