/*
 * Builds the whole season list once the host activity exists, reading the series from the
 * ContentCache singleton, so a series must be cached before this fragment is shown. The host
 * activity must implement InterfaceHomeFrag, or the cast throws. That listener feeds the episode
 * cards and also receives the play request, after the chosen episode has been put into the same
 * cache.
 */
package org.landeren.tvusb.fragments;

import android.os.Bundle;

import androidx.leanback.app.BrowseFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import org.landeren.tvusb.Activities.HomeActivity;
import org.landeren.tvusb.R;
import org.landeren.tvusb.contents.ContentCache;
import org.landeren.tvusb.contents.Episode;
import org.landeren.tvusb.contents.SeriesContent;
import org.landeren.tvusb.interfaces.InterfaceHomeFrag;

/**
 * Shows the seasons of the cached series, one row of episode cards per season; clicking an
 * episode plays it.
 */
public class SeriesSeasonFragment extends BrowseFragment {

    private InterfaceHomeFrag mListener;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mListener = (InterfaceHomeFrag) getActivity();
        SeriesContent series = ContentCache.getCache().getSeries();
        setTitle(series.getTitle());
        setHeadersState(HEADERS_HIDDEN);
        setBrandColor(getResources().getColor(R.color.icon_alt_background));

        ArrayObjectAdapter rowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        // Seasons are numbered from 1, so the loop runs up to and including getSize(). With two
        // seasons, rows 0 and 1 hold seasons 1 and 2, and each header id equals its season number.
        for (int i = 1; i <= series.getSize(); i++) {
            ArrayObjectAdapter episodes = new ArrayObjectAdapter(new CardPresenter(mListener));
            episodes.addAll(0, series.getSeason(i).getAllEpisodes());
            rowsAdapter.add(new ListRow(new HeaderItem(i, getString(R.string.seasonTitle) + " " + i), episodes));
        }
        setAdapter(rowsAdapter);
        setSelectedPosition(0);

        setOnItemViewClickedListener(new OnItemViewClickedListener() {
            @Override
            public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                      RowPresenter.ViewHolder rowViewHolder, Row row) {
                // The episode is stored first, so the cache already holds it when the activity is
                // asked to play.
                ContentCache.getCache().setEpisode((Episode) item);
                mListener.startEvent(HomeActivity.PLAY_EPISODE);
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity reference once the fragment is detached from it.
        mListener = null;
    }
}
