/*
 * Shows the host's app list as a four-column leanback grid and passes a clicked app to the host.
 * The adapter is filled once in onCreate from getAppArray, and notifyChange appends later entries.
 * A click stores the app in the shared ContentCache and asks the host for the app info screen,
 * while any selection calls checkView.
 */
package org.landeren.tvusb.fragments;

import android.os.Bundle;

import androidx.leanback.app.VerticalGridFragment;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.VerticalGridPresenter;

import java.util.ArrayList;

import org.landeren.tvusb.Activities.HomeActivity;
import org.landeren.tvusb.contents.AppContent;
import org.landeren.tvusb.contents.ContentCache;
import org.landeren.tvusb.interfaces.InterfaceHomeFrag;

public class AppGridFragment extends VerticalGridFragment {
    private static final String TAG = AppGridFragment.class.getSimpleName();

    private InterfaceHomeFrag mListener;
    private static final int NUM_COLUMNS = 4;
    private MyArrayAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must implement InterfaceHomeFrag, and the cast runs before setupFragment uses
        // mListener.
        mListener =(InterfaceHomeFrag) getActivity();
        setTitle("Applications");
        setupFragment();
        setupEventListeners();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The first card gets selection and focus only when the list is not empty.
        if (mAdapter.size() > 0) {
            setSelectedPosition(0);
            getView().requestFocus();
        }
    }

    private void setupFragment() {
        VerticalGridPresenter gridPresenter = new VerticalGridPresenter();
        gridPresenter.setNumberOfColumns(NUM_COLUMNS);
        setGridPresenter(gridPresenter);
        mAdapter = new MyArrayAdapter(new CardPresenter(mListener), mListener, HomeActivity.APP_FRAG);
        ArrayList<AppContent> appContent = mListener.getAppArray();
        mAdapter.addAll(0, appContent );
        setAdapter(mAdapter);
    }

    private void setupEventListeners() {
        setOnItemViewClickedListener(new ItemViewClickedListener());
        setOnItemViewSelectedListener(new ItemViewSelectedListener());
    }

    /**
     * Appends the entries from index start to the end of the host's list; for example, start 8
     * with 12 apps adds items 8 to 11, and items before start are not checked again.
     */
    public void notifyChange(int start){
        ArrayList<AppContent> tmpApps = mListener.getAppArray();
        for (int i=start;i<tmpApps.size(); i++){
            mAdapter.add( tmpApps.get(i) );
        }
    }

    private final class ItemViewSelectedListener implements OnItemViewSelectedListener {
        @Override
        public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item,
                                   RowPresenter.ViewHolder rowViewHolder, Row row) {
            mListener.checkView();
        }
    }

    private final class ItemViewClickedListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                  RowPresenter.ViewHolder rowViewHolder, Row row) {
            // The cache is reset and then given the clicked item, which is cast to AppContent, so
            // the adapter must hold only AppContent items.
            ContentCache.getCache().reset();
            ContentCache.getCache().setApp((AppContent) item);
            mListener.startEvent(HomeActivity.GET_APP_INFO);
        }
    }
}
