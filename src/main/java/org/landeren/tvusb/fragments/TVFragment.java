/*
 * Builds a leanback browse screen of live TV rows: an all-TV row at position 0, a favorites row at
 * 1, one row per genre from 2 on, then world TV rows after the genres. In search mode it shows a
 * single row of search results instead. The hosting activity, reached through InterfaceHomeFrag,
 * supplies every list, is asked to load genres that have no channels yet, and receives playback
 * and search-focus requests. Data that arrives later comes in through notifyChange, which either
 * swaps a placeholder row for a card row or appends items after a start index to an existing
 * adapter. tvByGenreAdapter stays index-aligned with mTVByGenre, and onPause/onResume refresh the
 * favorites row when the screen is shown again.
 */
package org.landeren.tvusb.fragments;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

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
import org.landeren.tvusb.contents.TVContent;
import org.landeren.tvusb.contents.WorldTVContent;
import org.landeren.tvusb.interfaces.InterfaceHomeFrag;

public class TVFragment extends BrowseFragment {
    private static final String TAG = TVFragment.class.getSimpleName();

    /**
     * The hosting activity. It must implement InterfaceHomeFrag, or the cast in onActivityCreated
     * throws ClassCastException.
     */
    private InterfaceHomeFrag mListener;

    /**
     * Top-level row list. Other methods replace rows by fixed position (0 all-TV, 1 favorites,
     * genre i at i+2), so row order must match those positions.
     */
    private ArrayObjectAdapter mRowsAdapter;
    /**
     * Card adapter for row 0. It stays null when loadRows found no channels, and notifyChange then
     * builds it instead of appending.
     */
    private MyArrayAdapter tvAdapter;
    /**
     * Null whenever the favorites row shows the empty placeholder. onResume and notifyChange test
     * this to decide between replacing row 1 and updating cards in place.
     */
    private MyArrayAdapter favAdapter;
    /**
     * notifyChange reads each genre's tv list and its hasError and isEmpty flags from this list.
     */
    private ArrayList<TVContent.TVGenres> mTVByGenre;
    /**
     * Entry i belongs to the row at position i+2. It is null while that row shows a placeholder,
     * which keeps the indexes aligned with mTVByGenre.
     */
    private ArrayList<MyArrayAdapter> tvByGenreAdapter;

    /**
     * Set in onPause, so onResume refreshes favorites only after the fragment has been paused
     * once, not on its first resume.
     */
    private boolean isStopped = false;
    private boolean isSearch = false;
    /**
     * Id of the most recently selected row, read when the headers panel closes.
     */
    private long mLastRow = 0;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mListener = (InterfaceHomeFrag) getActivity();
        mTVByGenre = mListener.getTVByGenres();
        // Must exist before loadRows, which adds one entry per genre.
        tvByGenreAdapter = new ArrayList<>();
        Bundle extras = getArguments();
        if(extras!=null){
            // Missing arguments, or a missing "search" key, leave the fragment in normal mode.
            isSearch = extras.getBoolean("search",false);
        }
        // Runs after isSearch is known, because the title and header state depend on it.
        setupUIElements();
        if(isSearch){
            loadSearchRows();
        }else {
            // Each genre with no channels yet gets a load request. Its row is built below with a
            // loading placeholder and is replaced when notifyChange is called for that genre.
            if(mTVByGenre.size()>0){
                for(int i = 0; i < mTVByGenre.size(); i++){
                    if(mTVByGenre.get(i).tv.size() == 0){
                        mListener.getTVData(HomeActivity.GET_DATA, "0", mTVByGenre.get(i).genreName);
                    }
                }
            }
            loadRows();
        }

        // With the headers hidden, leanback's BrowseFragment builds its rows only for a selected
        // position; the headers no longer report one.
        setSelectedPosition(0);
        setupEventListeners();
        mListener.focusSearch(1);
    }

    private void setupEventListeners() {
        setOnItemViewSelectedListener(new ItemViewSelectedListener());
        setOnItemViewClickedListener(new ItemViewClickedListener());
        setBrowseTransitionListener(new HeaderTransitionListener());
    }

    private void setupUIElements() {
        if(!isSearch){
            setTitle(getString(R.string.liveTVButton));
            setHeadersState(HEADERS_HIDDEN);
        }else{
            setTitle(getString(R.string.searchFragTitle));
            setHeadersState(HEADERS_DISABLED);
        }
        setBrandColor(getResources().getColor(R.color.icon_alt_background));
    }
    /**
     * Builds rows in the fixed order the rest of the class indexes by. An empty list becomes a
     * one-item placeholder row of plain text rather than a card row.
     */
    private void loadRows(){
        mRowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        ArrayList<TVContent> tvs = mListener.getTVArray(false);

        if(tvs.size() == 0){
            HeaderItem header = new HeaderItem( 0, getString(R.string.tvTitles));
            GridItemPresenter mGridPresenter = new GridItemPresenter(getActivity());
            ArrayObjectAdapter gridRowAdapter = new ArrayObjectAdapter(mGridPresenter);
            gridRowAdapter.add(getString(R.string.tvEmpty));
            mRowsAdapter.add(new ListRow(header, gridRowAdapter));
        }else {
            HeaderItem header = new HeaderItem( 0, getString(R.string.tvTitles));
            CardPresenter tvPresenter = new CardPresenter(mListener);
            tvAdapter = new MyArrayAdapter(tvPresenter, mListener, HomeActivity.TV_FRAG);
            tvAdapter.replaceAll(tvs);
            mRowsAdapter.add(new ListRow(header, tvAdapter));
        }

        ArrayList<TVContent> faves = mListener.getFaveTVs();

        if(faves.size() == 0){
            HeaderItem fheader = new HeaderItem( 1, getString(R.string.tvFavoriteTitle));
            GridItemPresenter mFGridPresenter = new GridItemPresenter(getActivity());
            ArrayObjectAdapter fgridRowAdapter = new ArrayObjectAdapter(mFGridPresenter);
            fgridRowAdapter.add(getString(R.string.favoritIsEmptyTitle));
            // Null marks row 1 as a placeholder, so a later favorites change replaces the row
            // instead of adding to it.
            favAdapter = null;
            mRowsAdapter.add(new ListRow(fheader, fgridRowAdapter));
        }else {
            HeaderItem fheader = new HeaderItem( 1, getString(R.string.tvFavoriteTitle));
            CardPresenter tvPresenter = new CardPresenter(mListener);
            favAdapter = new MyArrayAdapter(tvPresenter, mListener, HomeActivity.TV_FAVE);
            favAdapter.replaceAll(faves);
            mRowsAdapter.add(new ListRow(fheader, favAdapter));
        }
        // Genre rows follow the all-TV row (0) and the favorites row (1)
        for(int i = 0; i< mTVByGenre.size(); i++){
            String genreTitle = mTVByGenre.get(i).genreName;
            // The header id equals the row position. notifyChange relies on the same i+2 mapping
            // when it replaces this row.
            HeaderItem gheader = new HeaderItem(i+2, genreTitle);

            if(mTVByGenre.get(i).tv.size() == 0){
                GridItemPresenter mGenreGridPresenter = new GridItemPresenter(getActivity());
                ArrayObjectAdapter gridGenreRowAdapter = new ArrayObjectAdapter(mGenreGridPresenter);
                gridGenreRowAdapter.add(getString(R.string.loadingGenre));
                // The null keeps tvByGenreAdapter aligned with mTVByGenre while the row shows
                // "loading".
                tvByGenreAdapter.add(null);
                mRowsAdapter.add(new ListRow(gheader, gridGenreRowAdapter));
            }else {
                CardPresenter tvByGenrePresenter = new CardPresenter(mListener);
                tvByGenreAdapter.add(new MyArrayAdapter(tvByGenrePresenter, mListener, HomeActivity.TV_GENRE_FRAG, mTVByGenre.get(i).genreName));
                tvByGenreAdapter.get(tvByGenreAdapter.size()-1).replaceAll(mTVByGenre.get(i).tv);
                mRowsAdapter.add(new ListRow(gheader, tvByGenreAdapter.get(tvByGenreAdapter.size()-1)));
            }
        }

        // World rows are inserted after the genre rows, and the adapter is attached only once
        // every row exists.
        WorldTVContent wtvContent = mListener.getWorldTVArray();
        if(wtvContent != null){
            addWorldTV(wtvContent);
        }

        setAdapter(mRowsAdapter);
    }

    /**
     * Search mode builds only row 0, adding results one by one. favAdapter and the genre adapters
     * are never created, which matches notifyChange and onResume ignoring search mode.
     */
    private void loadSearchRows(){
        mRowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        HeaderItem header = new HeaderItem( 0, getString(R.string.tvTitles));
        CardPresenter tvPresenter = new CardPresenter(mListener);
        tvAdapter = new MyArrayAdapter(tvPresenter, mListener, HomeActivity.TV_FRAG);
        ArrayList<TVContent> tvs = mListener.getSearchTVArray();
        for(int i = 0; i < tvs.size(); i++){
            tvAdapter.add(tvs.get(i));
        }
        mRowsAdapter.add(new ListRow(header, tvAdapter));
        setAdapter(mRowsAdapter);
    }
    @Override
    public void onPause() {
        super.onPause();
        mListener.focusSearch(-1);
        if(!isSearch){
            // Marks the favorites row for a refresh in onResume. Search mode never refreshes.
            isStopped = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(isStopped && !isSearch){
            // If row 1 is a placeholder, an empty card row is swapped in so the count check below
            // fills it. Example: favAdapter is null and there are 3 favorites, so the new adapter
            // has size 0, 0 differs from 3, and replaceAll loads all three. With 0 favorites the
            // else branch puts the placeholder back and nulls favAdapter again.
            if(favAdapter == null){
                HeaderItem header = new HeaderItem( 1, getString(R.string.tvFavoriteTitle));
                CardPresenter tvPresenter = new CardPresenter(mListener);
                favAdapter = new MyArrayAdapter(tvPresenter, mListener, HomeActivity.TV_FAVE);
                ListRow favRow = new ListRow(header, favAdapter);
                mRowsAdapter.replace(1,favRow);
            }
            ArrayList<TVContent> favs = mListener.getFaveTVs();
            // Only the count is compared, so a favorites list with the same size as the row keeps
            // its current cards.
            if(favAdapter != null && favAdapter.size() != favs.size() && favs.size() > 0){
                favAdapter.clear();
                favAdapter.replaceAll(favs);
            }else if(favs.size()==0){
                HeaderItem fheader = new HeaderItem( 1, getString(R.string.tvFavoriteTitle));
                GridItemPresenter mFGridPresenter = new GridItemPresenter(getActivity());
                ArrayObjectAdapter fgridRowAdapter = new ArrayObjectAdapter(mFGridPresenter);
                fgridRowAdapter.add(getString(R.string.favoritIsEmptyTitle));
                favAdapter = null;
                mRowsAdapter.replace(1, new ListRow(fheader, fgridRowAdapter));
            }

        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Runs on every stop, in search mode as well.
        mListener.saveWorldTV();
    }

    /**
     * Appends items from index start onward, so start must be the size the list had before the new
     * data arrived. isFave selects the favorites row; otherwise genre selects a genre row, and a
     * null genre selects the all-TV row at index 0. Calls in search mode are ignored.
     */
    public void notifyChange(boolean isFave, int start, String genre){
        if(!isSearch){
            if(isFave){
                ArrayList<TVContent> favs = mListener.getFaveTVs();
                if(favs.size()>0){
                    // Row 1 still shows the placeholder. The whole favorites list goes into a new
                    // row and start is not used. When favorites are empty, this branch changes
                    // nothing, and the row keeps its cards until onResume.
                    if(favAdapter == null){
                        HeaderItem header = new HeaderItem( 1, getString(R.string.tvFavoriteTitle));
                        CardPresenter tvPresenter = new CardPresenter(mListener);
                        favAdapter = new MyArrayAdapter(tvPresenter, mListener, HomeActivity.TV_FAVE);
                        favAdapter.replaceAll(favs);
                        ListRow favRow = new ListRow(header, favAdapter);
                        mRowsAdapter.replace(1,favRow);
                    }else {

                        // Only favorites past index start are appended; this assumes the existing
                        // entries are unchanged and still in the same order.
                        for(int i = start; i < favs.size(); i++){
                            favAdapter.add(favs.get(i));
                        }
                    }
                }
            }else{

                if(genre != null){

                    int genreID = -1;
                    // The genre is found by exact name and the first match is used. An unknown
                    // name leaves genreID at -1, and the call does nothing.
                    for(int i = 0; i < mTVByGenre.size(); i++){
                        if(mTVByGenre.get(i).genreName.equals(genre)){
                            genreID = i;
                            break;
                        }
                    }

                    if(genreID != -1){
                        // The row still shows "loading". It becomes an error row, an empty row or
                        // a card row, in that order of precedence. Only the card case stores an
                        // adapter, so after an error or empty result a later call for this genre
                        // rebuilds the row again instead of appending.
                        if(tvByGenreAdapter.get(genreID) == null){
                            if(mTVByGenre.get(genreID).hasError){
                                HeaderItem gheader = new HeaderItem(genreID+2, mTVByGenre.get(genreID).genreName);
                                GridItemPresenter mGenrePresenter = new GridItemPresenter(getActivity());
                                ArrayObjectAdapter gridGenreAdapter = new ArrayObjectAdapter(mGenrePresenter);
                                gridGenreAdapter.add(getString(R.string.errorContent));
                                mRowsAdapter.replace(genreID+2, new ListRow(gheader, gridGenreAdapter));
                            }else{
                                if(mTVByGenre.get(genreID).isEmpty){
                                    HeaderItem gheader = new HeaderItem(genreID+2, mTVByGenre.get(genreID).genreName);
                                    GridItemPresenter mGenrePresenter = new GridItemPresenter(getActivity());
                                    ArrayObjectAdapter gridGenreAdapter = new ArrayObjectAdapter(mGenrePresenter);
                                    gridGenreAdapter.add(getString(R.string.genreEmpty));
                                    mRowsAdapter.replace(genreID+2, new ListRow(gheader, gridGenreAdapter));
                                }else{
                                    HeaderItem gheader = new HeaderItem(genreID+2, mTVByGenre.get(genreID).genreName);
                                    CardPresenter tvPresenter = new CardPresenter(mListener);
                                    // Storing the adapter at genreID makes later calls for this
                                    // genre take the append branch below.
                                    tvByGenreAdapter.set(genreID, new MyArrayAdapter(tvPresenter, mListener, HomeActivity.TV_GENRE_FRAG, mTVByGenre.get(genreID).genreName));
                                    tvByGenreAdapter.get(genreID).replaceAll(mTVByGenre.get(genreID).tv);
                                    mRowsAdapter.replace(genreID+2, new ListRow(gheader, tvByGenreAdapter.get(genreID)));
                                    tvByGenreAdapter.get(genreID).replaceAll(mTVByGenre.get(genreID).tv);
                                }
                            }

                        }else{
                            if(!mTVByGenre.get(genreID).hasError){
                                // The adapter exists, so only the items from start onward are
                                // appended. With an error flag nothing is added and the row keeps
                                // its current cards.
                                for(int i = start; i < mTVByGenre.get(genreID).tv.size(); i++){
                                    tvByGenreAdapter.get(genreID).add(mTVByGenre.get(genreID).tv.get(i));
                                }
                            }
                        }
                    }

                }else{
                    // The all-TV row follows the same pattern: a null tvAdapter means row 0 is a
                    // placeholder and is rebuilt from the full list. Otherwise items from start
                    // onward are appended.
                    ArrayList<TVContent> tvs = mListener.getTVArray(false);

                    if(tvAdapter == null){
                        HeaderItem header = new HeaderItem( 0, getString(R.string.tvTitles));
                        CardPresenter tvPresenter = new CardPresenter(mListener);
                        tvAdapter = new MyArrayAdapter(tvPresenter, mListener, HomeActivity.TV_FRAG);
                        tvAdapter.replaceAll(tvs);
                        mRowsAdapter.replace(0,new ListRow(header, tvAdapter));

                    }else{
                        for(int i = start; i < tvs.size(); i++){
                            tvAdapter.add(tvs.get(i));
                        }
                    }
                }
            }

        }
    }
    /**
     * Each world group becomes one row, titled with the getcID of its first item, so every group
     * needs at least one item. Rows go in at mTVByGenre.size()+pos+2, directly after the genre
     * rows, in group order. Example: with 3 genres, group 0 lands at position 5 and group 1 at 6.
     */
    public void addWorldTV(WorldTVContent wtv){
        if(wtv != null){
            for(int pos = 0; pos<wtv.getSize(); pos++){
                HeaderItem header = new HeaderItem(mTVByGenre.size()+pos+2, wtv.getWorldTV(pos).get(0).getcID());
                CardPresenter worldPresenter = new CardPresenter(mListener);
                MyArrayAdapter worldTVs = new MyArrayAdapter(worldPresenter, mListener, HomeActivity.WORLDTV);
                worldTVs.replaceAll(wtv.getWorldTV(pos));
                mRowsAdapter.add(mTVByGenre.size()+pos+2, new ListRow(header, worldTVs));
            }
        }
    }

    private final class ItemViewClickedListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                  RowPresenter.ViewHolder rowViewHolder, Row row) {

            // Placeholder rows hold plain strings, so clicks on them are ignored.
            if (item instanceof TVContent) {
                TVContent tvContent = (TVContent) item;
                // The shared cache is reset before the new selection is written, so nothing from
                // an earlier item remains. World items also carry the world favorites cache and
                // play in the world TV player; other items in the live player.
                ContentCache.getCache().reset();
                ContentCache.getCache().setTv(tvContent);
                ContentCache.getCache().setFaves(mListener.getFaveTVs());
                if(tvContent.isWorld()){
                    ContentCache.getCache().setWorldTVFaveCache(mListener.getWorldTVFavCache());
                    mListener.startEvent(HomeActivity.PLAY_WORLD_TV);
                }else{
                    mListener.startEvent(HomeActivity.PLAY_TV);
                }

            }

        }
    }

    private final class ItemViewSelectedListener implements OnItemViewSelectedListener {
        @Override
        public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item,
                                   RowPresenter.ViewHolder rowViewHolder, Row row) {
            // Selection events without a row are ignored. Otherwise the row id is remembered for
            // HeaderTransitionListener. Row ids come from the header ids set when the rows were
            // built.
            if(row != null) mLastRow = row.getId();
            else return;
            if(row.getId()==1){
                mListener.focusSearch(-1);
            }else if(row.getId()==0 && !isShowingHeaders()){
                mListener.focusSearch(1);
                mListener.focusSearch(-2);
            }
            // A key listener goes on the item in the expanded all-TV row: DPAD_UP there calls
            // focusSearch(0). It returns false, so the default focus movement still runs. Each new
            // selection sets a fresh listener on the selected item's view.
            if(itemViewHolder != null && row.getId() == 0 && rowViewHolder.isExpanded()){
                itemViewHolder.view.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                            switch (keyCode){
                                case KeyEvent.KEYCODE_DPAD_UP:
                                    mListener.focusSearch(0);
                                    break;
                            }
                        }
                        return false;
                    }
                });
            }else if(itemViewHolder != null && row.getId() == mRowsAdapter.size()-1){
                itemViewHolder.view.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                            switch (keyCode){
                                case KeyEvent.KEYCODE_DPAD_DOWN:
                                    mListener.checkView();
                                    break;
                            }
                        }
                        return false;
                    }
                });
            }
            // Runs on every selection that has a row, in addition to the key-triggered calls
            // above.
            mListener.checkView();
        }
    }
    public class HeaderTransitionListener extends BrowseTransitionListener{
        @Override
        public void onHeadersTransitionStart(boolean withHeaders) {
            // Opening the headers sends focusSearch(-1), the same call made when the favorites row
            // is selected.
            if(withHeaders){
                mListener.focusSearch(-1);
            }
        }

        @Override
        public void onHeadersTransitionStop(boolean withHeaders) {
            // Closing the headers while the all-TV row was the last one selected repeats the calls
            // made when row 0 is selected with headers hidden.
            if(!withHeaders && mLastRow == 0){
                mListener.focusSearch(1);
                mListener.focusSearch(-2);
            }
        }
    }

}
