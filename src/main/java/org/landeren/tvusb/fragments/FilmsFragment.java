/*
 * Builds a leanback browse screen of movie and series cards from data supplied by the hosting
 * activity through InterfaceHomeFrag. In normal mode it lays out fixed rows (series, favorite
 * series, movies, favorite movies) followed by one row per genre at position index + 4, and shows
 * a one-line text row wherever no data exists yet. Later, the activity calls notifyChange, which
 * swaps a text row for a card row or appends newly arrived items to an existing one. In search
 * mode it builds only a movie row and a series row, and notifyChange does nothing. Selection,
 * click and header-transition listeners report focus codes, item clicks and view checks back to
 * the activity.
 */
package org.landeren.tvusb.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.leanback.app.BackgroundManager;
import androidx.leanback.app.BrowseFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import java.util.ArrayList;

import org.landeren.tvusb.Activities.HomeActivity;
import org.landeren.tvusb.R;
import org.landeren.tvusb.contents.ContentCache;
import org.landeren.tvusb.contents.MovieContent;
import org.landeren.tvusb.contents.SeriesContent;
import org.landeren.tvusb.interfaces.InterfaceHomeFrag;

/**
 * Loads a grid of cards with movies and series to browse.
 */
public class FilmsFragment extends BrowseFragment {

    private static final String TAG = FilmsFragment.class.getSimpleName();

    private boolean isStopped = false;

    /**
     * Read from the "search" argument; it picks the two-row layout and turns notifyChange into a
     * no-op.
     */
    private boolean isSearch = false;

    /**
     * Row positions are fixed: 0 series, 1 favorite series, 2 movies, 3 favorite movies, 4 onward
     * one per genre. notifyChange replaces rows by these positions.
     */
    private ArrayObjectAdapter mRowsAdapter;

    /**
     * Each of these card adapters stays null while its row shows a placeholder string;
     * notifyChange tests for null to decide between replacing the row and appending to it.
     */
    private MyArrayAdapter seriesAdapter;
    private MyArrayAdapter favSeriesAdapter;
    private MyArrayAdapter movieAdapter;
    private MyArrayAdapter favMovieAdapter;
    /**
     * Kept index-aligned with mMovieByGenres: entry i backs row i + 4 and is null while that
     * genre's row is a text placeholder.
     */
    private ArrayList<MyArrayAdapter> moviesByGenreAdapter;



    private InterfaceHomeFrag mListener;

    /**
     * Genre list obtained once from the activity; notifyChange later reads its movies, hasError
     * and isEmpty fields to decide how to redraw a genre row.
     */
    private ArrayList<MovieContent.MovieGenres> mMovieByGenres;
    /**
     * Id of the most recently selected row; because header ids match positions, 0 means the series
     * row. The header transition listener reads it.
     */
    private long mLastRow = 0;

    /**
     * Setup order matters: the listener must be set before any data is read, the title and headers
     * before rows are added, and the rows before the selection is set.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        // Throws ClassCastException if the hosting activity does not implement InterfaceHomeFrag.
        mListener = (InterfaceHomeFrag) getActivity();
        mMovieByGenres = mListener.getMoviesByGenres();
        moviesByGenreAdapter = new ArrayList<MyArrayAdapter>();
        Bundle bundle = getArguments();
        if(bundle != null){
            isSearch = bundle.getBoolean("search", false);
        }
        setupUIElements();
        if(isSearch) {
            loadSearchRows();
        }else {
            if (mMovieByGenres.size() > 0) {
                // Each genre with no movies yet gets a data request, and loadRows shows a loading
                // placeholder for it; the results reach this fragment through notifyChange.
                for (int i = 0; i < mMovieByGenres.size(); i++) {
                    if (mMovieByGenres.get(i).movies.size() == 0) {
                        mListener.getMovieData(HomeActivity.GET_DATA, "0", mMovieByGenres.get(i).genreName);
                    }
                }
            }
            loadRows();
        }
        // With the headers hidden, leanback's BrowseFragment builds its rows only for a selected
        // position; the headers no longer report one.
        setSelectedPosition(0);
        setupEventListeners();
        // Focus codes are passed to the activity as they stand; their effect is decided there.
        mListener.focusSearch(1);
    }

    private void setupEventListeners() {
        setOnItemViewSelectedListener(new ItemViewSelectedListener());
        setOnItemViewClickedListener(new ItemViewClickedListener());
        setBrowseTransitionListener(new HeaderTransitionListener());
    }

    /**
     * BackgroundManager is per activity, so this changes the background for the whole window and
     * not just this fragment.
     */
    public void updateBackground(Drawable drawable) {
        BackgroundManager.getInstance(getActivity()).setDrawable(drawable);
    }

    protected void clearBackground() {
        BackgroundManager.getInstance(getActivity()).setDrawable(
                getResources().getDrawable(R.color.background));
    }

    /**
     * Both branches hide the headers; only the title differs between browse and search mode.
     */
    private void setupUIElements() {
        if(!isSearch) {
            setTitle(getString(R.string.moviesButton));
            setHeadersState(BrowseFragment.HEADERS_HIDDEN);
        }else{
            setTitle(getString(R.string.searchFragTitle));
            setHeadersState(BrowseFragment.HEADERS_HIDDEN);
        }
        setBrandColor(getResources().getColor(R.color.icon_alt_background));
    }

    /**
     * Every header id equals the row's position in mRowsAdapter. The selection listener relies on
     * this when it compares row.getId() with mRowsAdapter.size() - 1. For example, with three
     * genres there are rows 0 to 6, and row 6 is last.
     */
    private void loadRows() {
        mRowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        CardPresenter cardPresenter;
        HeaderItem gridHeader;
        GridItemPresenter mGridPresenter;
        ArrayObjectAdapter gridRowAdapter;

        //Series
        ArrayList<SeriesContent> seriesContents = mListener.getSeriesArray();
        // An empty list yields a text row drawn by GridItemPresenter, and seriesAdapter stays null
        // so notifyChange can later replace row 0 with cards. The three blocks below follow the
        // same pattern for rows 1, 2 and 3.
        if(seriesContents.size() == 0){
            gridHeader = new HeaderItem(0, getString(R.string.seriesTitle));
            mGridPresenter = new GridItemPresenter(getActivity());
            gridRowAdapter = new ArrayObjectAdapter(mGridPresenter);
            gridRowAdapter.add(getString(R.string.seriesEmpty));
            mRowsAdapter.add(new ListRow(gridHeader, gridRowAdapter));
        } else {
            gridHeader = new HeaderItem(0, getString(R.string.seriesTitle));
            cardPresenter = new CardPresenter(mListener);
            seriesAdapter = new MyArrayAdapter(cardPresenter,
                    mListener, HomeActivity.SERIES_FRAG);
            seriesAdapter.replaceAll(seriesContents);
            mRowsAdapter.add(new ListRow(gridHeader, seriesAdapter));
        }

        //Series favorites
        ArrayList<SeriesContent> faveSeriesContents = mListener.getFaveSeries();
        if (faveSeriesContents.size() == 0) {
            gridHeader = new HeaderItem(1, getString(R.string.seriesFavoriteTitle));
            mGridPresenter = new GridItemPresenter(getActivity());
            gridRowAdapter = new ArrayObjectAdapter(mGridPresenter);
            gridRowAdapter.add(getString(R.string.favoritIsEmptyTitle));
            mRowsAdapter.add(new ListRow(gridHeader, gridRowAdapter));
        } else {
            gridHeader = new HeaderItem(1, getString(R.string.seriesFavoriteTitle));
            cardPresenter = new CardPresenter(mListener);
            favSeriesAdapter = new MyArrayAdapter(cardPresenter,
                    mListener, HomeActivity.SERIES_FAVE);
            favSeriesAdapter.replaceAll(faveSeriesContents);
            mRowsAdapter.add(new ListRow(gridHeader, favSeriesAdapter));
        }

        //Movies
        ArrayList<MovieContent> movieContents = mListener.getMovieArray(false);
        if(movieContents.size() == 0){
            gridHeader = new HeaderItem(2, getString(R.string.movieTitle));
            mGridPresenter = new GridItemPresenter(getActivity());
            gridRowAdapter = new ArrayObjectAdapter(mGridPresenter);
            gridRowAdapter.add(getString(R.string.movieEmpty));
            mRowsAdapter.add(new ListRow(gridHeader, gridRowAdapter));
        } else {
            gridHeader = new HeaderItem(2, getString(R.string.movieTitle));
            cardPresenter = new CardPresenter(mListener);
            movieAdapter = new MyArrayAdapter(cardPresenter,
                    mListener, HomeActivity.MOVIE_FRAG);
            movieAdapter.replaceAll(movieContents);
            mRowsAdapter.add(new ListRow(gridHeader, movieAdapter));
        }

        //Movie favorites
        ArrayList<MovieContent> faveMovieContents = mListener.getFaveMovies();
        if (faveMovieContents.size() == 0) {
            gridHeader = new HeaderItem(3, getString(R.string.movieFavoriteTitle));
            mGridPresenter = new GridItemPresenter(getActivity());
            gridRowAdapter = new ArrayObjectAdapter(mGridPresenter);
            gridRowAdapter.add(getString(R.string.favoritIsEmptyTitle));
            mRowsAdapter.add(new ListRow(gridHeader, gridRowAdapter));
        } else {
            gridHeader = new HeaderItem(3, getString(R.string.movieFavoriteTitle));
            cardPresenter = new CardPresenter(mListener);
            favMovieAdapter = new MyArrayAdapter(cardPresenter,
                    mListener, HomeActivity.MOVIE_FAVE);
            favMovieAdapter.replaceAll(faveMovieContents);
            mRowsAdapter.add(new ListRow(gridHeader, favMovieAdapter));
        }

        //Movies by genre
        for(int i=0 ; i<mMovieByGenres.size() ; i++){
            gridHeader = new HeaderItem(i+4, mMovieByGenres.get(i).genreName);

            if(mMovieByGenres.get(i).movies.size() == 0) {
                mGridPresenter = new GridItemPresenter(getActivity());
                gridRowAdapter = new ArrayObjectAdapter(mGridPresenter);
                gridRowAdapter.add(getString(R.string.loadingGenre));
                // A null entry keeps moviesByGenreAdapter aligned with mMovieByGenres and marks
                // the row as a placeholder for notifyChange.
                moviesByGenreAdapter.add(null);
                mRowsAdapter.add(new ListRow(gridHeader, gridRowAdapter));
            }else{
                cardPresenter = new CardPresenter(mListener);
                moviesByGenreAdapter.add(new MyArrayAdapter(cardPresenter,
                        mListener, HomeActivity.MOVIE_GENRE_FRAG, mMovieByGenres.get(i).genreName));
                // The element at size() - 1 is the adapter added just above.
                moviesByGenreAdapter.get(moviesByGenreAdapter.size() -1).replaceAll(mMovieByGenres.get(i).movies);
                mRowsAdapter.add(new ListRow(gridHeader, moviesByGenreAdapter.get(moviesByGenreAdapter.size() -1)));
            }
        }

        setAdapter(mRowsAdapter);
    }

    /**
     * Both rows always get card adapters, even when the search returned nothing, so no placeholder
     * text appears. The adapters are not kept in fields, so these rows cannot be updated after
     * creation.
     */
    private void loadSearchRows(){
        mRowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        CardPresenter cardPresenter;
        HeaderItem gridHeader;
        MyArrayAdapter cardAdapter;

        //Movie
        gridHeader = new HeaderItem(0, getString(R.string.movieTitle));
        cardPresenter = new CardPresenter(mListener);
        cardAdapter = new MyArrayAdapter(cardPresenter, mListener, HomeActivity.WORLDTV);
        ArrayList<MovieContent> contents = mListener.getSearchMovieArray();
        cardAdapter.replaceAll(contents);
        mRowsAdapter.add(new ListRow(gridHeader, cardAdapter));

        //Series
        ArrayList<SeriesContent> seriesContents = mListener.getSearchSeriesArray();
        gridHeader = new HeaderItem(1, getString(R.string.seriesTitle));
        cardPresenter = new CardPresenter(mListener);
        cardAdapter = new MyArrayAdapter(cardPresenter, mListener, HomeActivity.WORLDTV);
        cardAdapter.replaceAll(seriesContents);
        mRowsAdapter.add(new ListRow(gridHeader, cardAdapter));

        setAdapter(mRowsAdapter);
    }

    @Override
    public void onDetach(){
        super.onDetach();
        // Drops the reference to the activity once the fragment is detached.
        mListener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Sends the same code that row 1 selection and headers opening send.
        mListener.focusSearch(-1);
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    /**
     * Updates one row after more data has arrived for it; start is the first index in the
     * listener's list not yet shown, so only items from start onward are appended. Does nothing in
     * search mode, where rows are never rebuilt. A type other than MOVIE_FRAG or SERIES_FRAG
     * is ignored.
     */
    public void notifyChange(boolean isFave, int start, String type, String category){
        if(!isSearch) {
            // Movie updates come in three cases: favorites when isFave is set, a genre row when
            // category is non-null, and otherwise the main movie list.
            if (type.equals(HomeActivity.MOVIE_FRAG)) {
                if (isFave) {
                    ArrayList<MovieContent> faveContents = mListener.getFaveMovies();
                    // A null adapter means row 3 still shows the placeholder, so the whole
                    // favorites list goes into a new card row at position 3.
                    if (favMovieAdapter == null) {
                        HeaderItem gridHeader = new HeaderItem(3,
                                getString(R.string.movieFavoriteTitle));
                        CardPresenter cardPresenter = new CardPresenter(mListener);
                        favMovieAdapter = new MyArrayAdapter(cardPresenter,
                                mListener, HomeActivity.MOVIE_FAVE);
                        favMovieAdapter.replaceAll(faveContents);
                        mRowsAdapter.replace(3, new ListRow(gridHeader, favMovieAdapter));
                    } else {
                        // Appends only the tail. For example, if the adapter holds 20 cards and
                        // the list now has 30 items, start = 20 adds items 20 to 29.
                        for (int i = start; i < faveContents.size(); i++) {
                            favMovieAdapter.add(faveContents.get(i));
                        }
                    }
                } else if(category != null){
                    // Finds the genre by name; an unknown category leaves every row unchanged.
                    int sel = -1;
                    for(int i=0 ; i<mMovieByGenres.size() ; i++){
                        if(mMovieByGenres.get(i).genreName.equals(category)){
                            sel = i;
                            break;
                        }
                    }
                    if(sel == -1)return;
                    // A null adapter means the row still shows "loading", so it is replaced by an
                    // error text, an empty text, or a new card row, in that order of checks.
                    if(moviesByGenreAdapter.get(sel) == null){
                        if(mMovieByGenres.get(sel).hasError){
                            HeaderItem gridHeader = new HeaderItem(sel+4,
                                    mMovieByGenres.get(sel).genreName);
                            GridItemPresenter mGridPresenter = new GridItemPresenter(getActivity());
                            ArrayObjectAdapter gridRowAdapter = new ArrayObjectAdapter(mGridPresenter);
                            gridRowAdapter.add(getString(R.string.errorContent));
                            mRowsAdapter.replace(sel+4,
                                    new ListRow(gridHeader, gridRowAdapter));
                        }else if(mMovieByGenres.get(sel).isEmpty){
                            HeaderItem gridHeader = new HeaderItem(sel+4,
                                    mMovieByGenres.get(sel).genreName);
                            GridItemPresenter mGridPresenter = new GridItemPresenter(getActivity());
                            ArrayObjectAdapter gridRowAdapter = new ArrayObjectAdapter(mGridPresenter);
                            gridRowAdapter.add(getString(R.string.genreEmpty));
                            mRowsAdapter.replace(sel+4,
                                    new ListRow(gridHeader, gridRowAdapter));
                        }else {
                            HeaderItem gridHeader = new HeaderItem(sel + 4,
                                    mMovieByGenres.get(sel).genreName);
                            CardPresenter cardPresenter = new CardPresenter(mListener);
                            // Replaces the null marker so later calls for this genre take the
                            // append branch.
                            moviesByGenreAdapter.set(sel, new MyArrayAdapter(cardPresenter,
                                    mListener, HomeActivity.MOVIE_GENRE_FRAG, mMovieByGenres.get(sel).genreName));
                            moviesByGenreAdapter.get(sel).replaceAll(mMovieByGenres.get(sel).movies);
                            mRowsAdapter.replace(sel + 4,
                                    new ListRow(gridHeader, moviesByGenreAdapter.get(sel)));
                            moviesByGenreAdapter.get(sel).replaceAll(mMovieByGenres.get(sel).movies);
                        }
                    }else{
                        // With cards already shown, an error for this genre only stops the append;
                        // the existing cards stay.
                        if(mMovieByGenres.get(sel).hasError)return;
                        for (int i = start; i < mMovieByGenres.get(sel).movies.size(); i++) {
                            moviesByGenreAdapter.get(sel).add(mMovieByGenres.get(sel).movies.get(i));
                        }
                    }
                } else {
                    // Same replace-or-append logic as the favorites branch, applied to row 2.
                    ArrayList<MovieContent> movieContents = mListener.getMovieArray(false);
                    if (movieAdapter == null) {
                        HeaderItem gridHeader = new HeaderItem(2,
                                getString(R.string.movieTitle));
                        CardPresenter cardPresenter = new CardPresenter(mListener);
                        movieAdapter = new MyArrayAdapter(cardPresenter,
                                mListener, HomeActivity.MOVIE_FRAG);
                        movieAdapter.replaceAll(movieContents);
                        mRowsAdapter.replace(2, new ListRow(gridHeader, movieAdapter));
                    } else {
                        for (int i = start; i < movieContents.size(); i++) {
                            movieAdapter.add(movieContents.get(i));
                        }
                    }
                }
            } else if (type.equals(HomeActivity.SERIES_FRAG)) {
                // Series favorites and the main series list mirror the movie cases at rows 1 and
                // 0; series have no genre rows.
                if (isFave) {
                    ArrayList<SeriesContent> faveContents = mListener.getFaveSeries();
                    if (favSeriesAdapter == null) {
                        HeaderItem gridHeader = new HeaderItem(1, getString(R.string.seriesFavoriteTitle));
                        CardPresenter cardPresenter = new CardPresenter(mListener);
                        favSeriesAdapter = new MyArrayAdapter(cardPresenter,
                                mListener, HomeActivity.SERIES_FAVE);
                        favSeriesAdapter.replaceAll(faveContents);
                        mRowsAdapter.replace(1, new ListRow(gridHeader, favSeriesAdapter));
                    } else {
                        for (int i = start; i < faveContents.size(); i++) {
                            favSeriesAdapter.add(faveContents.get(i));
                        }
                    }
                } else {
                    ArrayList<SeriesContent> seriesContents = mListener.getSeriesArray();
                    if (seriesAdapter == null) {
                        HeaderItem gridHeader = new HeaderItem(0, getString(R.string.seriesTitle));
                        CardPresenter cardPresenter = new CardPresenter(mListener);
                        seriesAdapter = new MyArrayAdapter(cardPresenter,
                                mListener, HomeActivity.SERIES_FRAG);
                        seriesAdapter.replaceAll(seriesContents);
                        mRowsAdapter.replace(0, new ListRow(gridHeader, seriesAdapter));
                    } else {
                        for (int i = start; i < seriesContents.size(); i++) {
                            seriesAdapter.add(seriesContents.get(i));
                        }
                    }
                }
            }
        }
    }

    /**
     * Placeholder strings are neither MovieContent nor SeriesContent, so clicks on them do
     * nothing. The cache is reset before it is filled, so data from a previous click does not
     * carry over. It then holds the clicked item and the matching favorites list when the activity
     * handles the event.
     */
    private final class ItemViewClickedListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                  RowPresenter.ViewHolder rowViewHolder, Row row) {

            if (item instanceof MovieContent) {
                MovieContent video = (MovieContent) item;
                ContentCache.getCache().reset();
                ContentCache.getCache().setMovie(video);
                ContentCache.getCache().setFaves(mListener.getFaveMovies());
                mListener.startEvent(HomeActivity.GET_MOVIE);
            }else if (item instanceof SeriesContent){
                SeriesContent seriesContent = (SeriesContent) item;
                ContentCache.getCache().reset();
                ContentCache.getCache().setSeries(seriesContent);
                ContentCache.getCache().setFaves(mListener.getFaveSeries());
                mListener.startEvent(HomeActivity.GET_SERIES);
            }
        }
    }

    /**
     * Runs on every focus change inside the rows. It records the row, sends focus codes to the
     * activity, and attaches key listeners to items in the first and last rows.
     */
    private final class ItemViewSelectedListener implements OnItemViewSelectedListener {
        @Override
        public void onItemSelected(
                Presenter.ViewHolder itemViewHolder, Object item,
                RowPresenter.ViewHolder rowViewHolder, Row row) {

            // A null row means nothing is selected; mLastRow keeps its previous value.
            if (row != null) {
                mLastRow = row.getId();
            } else {
                return;
            }
            if (row.getId() == 1) {
                mListener.focusSearch(-1);
            }else{
                // Selecting row 0 with headers hidden sends the same pair of codes that the header
                // transition listener sends when headers close over row 0.
                if((row.getId() == 0) && !isShowingHeaders()){
                    mListener.focusSearch(1);
                    mListener.focusSearch(-2);
                }
            }
            // On the expanded first row, a D-pad up press is reported as focus code 0. The key
            // listener returns false, so leanback still handles the key.
            if (itemViewHolder != null && row.getId() == 0 && rowViewHolder.isExpanded()) {

                // A new key listener replaces any earlier one on this item view each time the item
                // is selected.
                itemViewHolder.view.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                                mListener.focusSearch(0);
                            }
                        }
                        return false;
                    }
                });
            }else{
                // Because row ids equal positions, this matches the last row, where a D-pad down
                // press asks the activity to check its view. In search mode this is row 1.
                if (itemViewHolder != null && row.getId() == mRowsAdapter.size() -1){

                    itemViewHolder.view.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                                    mListener.checkView();
                                }
                            }
                            return false;
                        }
                    });
                }
            }
            // The activity is also asked to check its view after every selection, not only on key
            // presses.
            mListener.checkView();
        }

    }

    /**
     * Headers start hidden, so these callbacks fire only when the user opens or closes them.
     * Opening sends code -1. Closing while the last selected row is 0 sends 1 then -2, matching
     * the row 0 selection case.
     */
    public class HeaderTransitionListener extends BrowseFragment.BrowseTransitionListener {
        @Override
        public void onHeadersTransitionStart(boolean withHeaders) {
            if(withHeaders) {
                mListener.focusSearch(-1);
            }
        }

        @Override
        public void onHeadersTransitionStop(boolean withHeaders) {
            if(!withHeaders && mLastRow == 0){
                mListener.focusSearch(1);
                mListener.focusSearch(-2);
            }
        }
    }
}
