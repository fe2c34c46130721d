package org.landeren.tvusb.interfaces;

import android.graphics.Bitmap;
import android.os.Handler;

import java.util.ArrayList;

import org.landeren.tvusb.contents.AppContent;
import org.landeren.tvusb.contents.MovieContent;
import org.landeren.tvusb.contents.SeriesContent;
import org.landeren.tvusb.contents.TVContent;
import org.landeren.tvusb.contents.WorldTVContent;

/**
 * Contract through which home screen parts ask the host for content lists, images and focus
 * changes.
 */
public interface InterfaceHomeFrag {
    void getAppData(int limit, String callType);
    ArrayList<AppContent> getAppArray();
    void getMovieData(int limit, String callType);
    void getMovieData(int limit, String callType, String genre);
    void getSeriesData(int limit, String callType);
    void getTVData(int limit, String callType);
    void getTVData(int limit, String callType, String genre);
    void checkView();
    /**
     * Returns a bitmap for the URL; the flags choose whether the network is used.
     */
    Bitmap getImageFromHome(String url, String jsonObj, String objType, boolean getNetwork, boolean tmdbPlayTime);
    Handler getHandler();
    void saveWorldTV();
    void prepareHome(boolean shouldRefresh);
    ArrayList<SeriesContent> getSeriesArray();
    /**
     * fromHome picks the list meant for the home screen.
     */
    ArrayList<TVContent> getTVArray(boolean fromHome);
    ArrayList<TVContent.TVGenres> getTVByGenres();
    ArrayList<MovieContent> getMovieArray(boolean fromHome);
    ArrayList<String> getWorldTVFavCache();
    WorldTVContent getWorldTVArray();
    void requestFocus();
    void updateList(int clickedIndex, String permalink, String key);
    ArrayList<MovieContent.MovieGenres> getMoviesByGenres();
    ArrayList<SeriesContent> getFaveSeries();
    ArrayList<MovieContent> getFaveMovies();
    ArrayList<TVContent> getFaveTVs();
    ArrayList<MovieContent> getSearchMovieArray();
    ArrayList<TVContent> getSearchTVArray();
    ArrayList<SeriesContent> getSearchSeriesArray();
    /**
     * Minutes sets the event's delay or length, as the implementer defines.
     */
    void startEvent(int minutes);
    void focusSearch(int clickedIndex);
}
