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
    void getAppData(int menuID, String page);
    ArrayList<AppContent> getAppArray();
    void getMovieData(int menuID, String page);
    void getMovieData(int menuID, String page, String genre);
    void getSeriesData(int menuID, String page);
    void getTVData(int menuID, String page);
    void getTVData(int menuID, String page, String genre);
    void checkView();
    /**
     * Returns the cached bitmap for the file id, or null after queueing its download; the flags
     * ask the download to resize the image or fade its left edge.
     */
    Bitmap getImageFromHome(String url, String fileID, String fragment, boolean needsResize, boolean needsAlpha);
    Handler getHandler();
    void saveWorldTV();
    void prepareHome(boolean isVisible);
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
    void updateList(int index, String fragment, String key);
    ArrayList<MovieContent.MovieGenres> getMoviesByGenres();
    ArrayList<SeriesContent> getFaveSeries();
    ArrayList<MovieContent> getFaveMovies();
    ArrayList<TVContent> getFaveTVs();
    ArrayList<MovieContent> getSearchMovieArray();
    ArrayList<TVContent> getSearchTVArray();
    ArrayList<SeriesContent> getSearchSeriesArray();
    /**
     * The event is one of HomeActivity's event codes, such as GET_MOVIE or PLAY_TV.
     */
    void startEvent(int event);
    void focusSearch(int searchStatus);
}
