package org.landeren.tvusb.fragments;

import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.Presenter;

import java.util.Collection;

import org.landeren.tvusb.interfaces.InterfaceHomeFrag;

/**
 * A row adapter that asks its listener for the next page when it hands out its last loaded item.
 * The type is one of HomeActivity's list keys, and genre names the genre row, if any.
 */
public class MyArrayAdapter extends ArrayObjectAdapter {

    private InterfaceHomeFrag mListener;
    private String mType;
    private String mGenre;

    public MyArrayAdapter(Presenter presenter, InterfaceHomeFrag listener, String type) {
        this(presenter, listener, type, null);
    }

    public MyArrayAdapter(Presenter presenter, InterfaceHomeFrag listener, String type, String genre) {
        super(presenter);
        mListener = listener;
        mType = type;
        mGenre = genre;
    }

    /**
     * Leaves the adapter holding exactly the given items.
     */
    public void replaceAll(Collection<?> items) {
        // Clearing first keeps items of an earlier page or search from staying next to the new
        // ones.
        clear();
        addAll(0, items);
    }

    /**
     * Handing out the last item passes the number of loaded items, which updateList turns into
     * the next page to request.
     */
    @Override
    public Object get(int position) {
        // This runs on every read of the last position, not once per page. With 50 items loaded,
        // get(49) calls updateList(50, ...). An empty adapter never matches, since size() - 1 is
        // -1.
        if (position == size() - 1 && mListener != null) {
            mListener.updateList(size(), mType, mGenre);
        }
        return super.get(position);
    }
}
