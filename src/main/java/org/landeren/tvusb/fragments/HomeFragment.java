/*
 * Shows a home screen of ten image tiles: five for movies and five for TV items, with both lists
 * taken from the hosting activity through InterfaceHomeFrag. Each tile image comes from the item's
 * stored bitmap, or else from the activity's getImageFromHome, or else a plain noPhoto colour.
 * Images that arrive later are pushed in through addImageToContent, which matches them by image
 * id. The focused tile is raised and scaled and remembered in lastView, and resetRows with the
 * isStart flag makes focus snap back to that tile after the fragment stops. A click stores the
 * chosen item and its favourites list in the shared ContentCache, then asks the activity to start
 * the matching event.
 */
package org.landeren.tvusb.fragments;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.ArrayList;

import org.landeren.tvusb.Activities.HomeActivity;
import org.landeren.tvusb.R;
import org.landeren.tvusb.contents.ContentCache;
import org.landeren.tvusb.contents.MovieContent;
import org.landeren.tvusb.contents.TVContent;
import org.landeren.tvusb.interfaces.InterfaceHomeFrag;

public class HomeFragment extends Fragment implements View.OnClickListener, View.OnFocusChangeListener {

    private ConstraintLayout constraintLayout;
    /**
     * Tiles 0 to 4 show movies[i] and tiles 5 to 9 show tvs[i - 5]; each tile's tag is its array
     * index, which onClick reads back.
     */
    private ImageView[] views;
    private static int CARD_WIDTH = 230;
    private static int CARD_HEIGHT = 130;
    private InterfaceHomeFrag mListener;
    /**
     * While true, focus that lands on any tile other than lastView is sent back to lastView; it is
     * cleared when lastView regains focus or at the next focus loss.
     */
    private boolean isStart = false; // controls this fragment focus
    /**
     * True from onStop until the next onStart; while it is true, resetRows has no effect.
     */
    private boolean isStopped = false;
    private ArrayList<MovieContent> movies;
    private ArrayList<TVContent> tvs;
    private ContentCache cache;
    /**
     * The tile that last gained focus; onResume and setFocus return focus to it.
     */
    private View lastView = null;

    private int scaledWidth, scaledHeight, normalWidth, normalHeight;

    public HomeFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        cache = ContentCache.getCache();
        views = new ImageView[10];
        View view =  inflater.inflate(R.layout.fragment_home, container, false);
        // The hosting activity must implement InterfaceHomeFrag, or this cast throws
        // ClassCastException.
        mListener = (InterfaceHomeFrag) getActivity();

        constraintLayout = view.findViewById(R.id.homeConstraint);

        movies = mListener.getMovieArray(true);
        tvs = mListener.getTVArray(true);

        views[0] = view.findViewById(R.id.homeMovie1);
        views[1] = view.findViewById(R.id.homeMovie2);
        views[2] = view.findViewById(R.id.homeMovie3);
        views[3] = view.findViewById(R.id.homeMovie4);
        views[4] = view.findViewById(R.id.homeMovie5);

        views[5] = view.findViewById(R.id.homeTV1);
        views[6] = view.findViewById(R.id.homeTV2);
        views[7] = view.findViewById(R.id.homeTV3);
        views[8] = view.findViewById(R.id.homeTV4);
        views[9] = view.findViewById(R.id.homeTV5);

        // When the container itself takes focus, focus is handed to the activity instead of
        // staying on the layout.
        constraintLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    mListener.requestFocus();
                }
            }
        });

        // All tiles rest at Z 1, so a focused tile raised to Z 10 draws over its neighbours while
        // it is scaled up.
        for (int i = 0; i< 10; i++)
            views[i].setZ(1f);

        // calculate pixel values for each state
        float scale = getResources().getDisplayMetrics().density;
        // Converts dp to pixels: at density 2.0, 177 dp gives 354 px and CARD_WIDTH 230 gives 460
        // px.
        normalWidth = (int) (177 * scale);
        normalHeight = (int) (100 * scale);
        scaledWidth = (int) (CARD_WIDTH * scale);
        scaledHeight = (int) (CARD_HEIGHT * scale);

        for (int i=0; i<10; i++){
            views[i].setOnClickListener(this);
            views[i].setOnFocusChangeListener(this);
            views[i].setTag(i);
        }

        tvs = mListener.getTVArray(true);
        movies = mListener.getMovieArray(true);

        // Needs views, mListener and both lists to be set first, since it indexes views by list
        // position.
        updateViews();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        mListener.prepareHome(true);

        isStopped = false;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Focus is cleared first, handed to the activity, and then moved back to the remembered
        // tile if there is one.
        this.getView().clearFocus();
        mListener.requestFocus();

        if (lastView != null)
            lastView.requestFocus();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // resetRows runs before isStopped becomes true, so this call is the one that sets isStart.
        resetRows();

        mListener.prepareHome(false);

        isStopped = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Fills the movie tiles and then the TV tiles; list position i maps to tile i for movies and
     * tile i + 5 for TV items.
     */
    public void updateViews(){

        Bitmap bitmap;

        if (!movies.isEmpty()) {
            for (int i = 0; i < movies.size(); i++) {

                bitmap = movies.get(i).getTileImageReference();

                if (bitmap != null) {
                    views[i].setImageBitmap(bitmap);
                } else {
                    // A fetched bitmap is stored on the item, so the next updateViews uses the
                    // stored reference and skips this call.
                    bitmap = mListener.getImageFromHome(movies.get(i).getTileImage().getPath(),
                            movies.get(i).getTileImage().getId(), HomeActivity.HOME_FRAG,true, false);

                    if (bitmap != null) {
                        movies.get(i).setTileImageReference(bitmap);
                        views[i].setImageBitmap(bitmap);
                    } else {
                        // The placeholder colour stays until addImageToContent delivers the image.
                        ColorDrawable cd = new ColorDrawable(getActivity().getResources()
                                .getColor(R.color.noPhoto));
                        views[i].setImageDrawable(cd);
                    }
                }
            }
        }

        if (!tvs.isEmpty()) {
            for (int i = 0; i < tvs.size(); i++) {

                bitmap = tvs.get(i).getTileImageReference();

                if (bitmap != null) {
                    views[i+5].setImageBitmap(bitmap);
                } else {

                    bitmap = mListener.getImageFromHome(tvs.get(i).getTileImage().getPath(),
                            tvs.get(i).getTileImage().getId(), HomeActivity.HOME_FRAG, true, false);

                    if (bitmap != null) {
                        tvs.get(i).setTileImageReference(bitmap);
                        views[i + 5].setImageBitmap(bitmap);
                    } else {
                        ColorDrawable cd = new ColorDrawable(getActivity().getResources()
                                .getColor(R.color.noPhoto));
                        views[i + 5].setImageDrawable(cd);
                    }
                }
            }
        }
    }

    /**
     * Searches movies first, then TV items, for a tile image whose id equals id; the first match
     * gets the bitmap and the method returns, and no match leaves everything unchanged.
     */
    public void addImageToContent(Bitmap bitmap, String id){
        if (movies.size() > 0) {
            for (int i = 0; i < movies.size(); i++) {
                if (movies.get(i).getTileImage().getId().equals(id)){
                    movies.get(i).setTileImageReference(bitmap);
                    views[i].setImageBitmap(bitmap);
                    return;
                }
            }
        }

        if (tvs.size() > 0) {
            for (int i = 0; i < tvs.size(); i++) {
                if (tvs.get(i).getTileImage().getId().equals(id)){
                    tvs.get(i).setTileImageReference(bitmap);
                    views[i+5].setImageBitmap(bitmap);
                    return;
                }
            }
        }
    }

    public void setFocus(){
        if (lastView != null)
            lastView.requestFocus();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {

            // While isStart is set, focus that moves to another tile is pulled back to lastView
            // and nothing is animated.
            if (isStart && lastView != null && v.getId() != lastView.getId()) { // stick focus in row
                lastView.requestFocus();
                return;
            } else if (isStart && lastView != null && v.getId() == lastView.getId()){
                isStart = false;
            }
            lastView = v;

            v.setZ(10f);

            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_in_tv);
            v.startAnimation(anim);

            // makes the view in it's end state of animation
            anim.setFillAfter(true);

            // Tells the activity that a view in this fragment now has focus.
            mListener.checkView();
        } else {

            // The first focus loss after resetRows only clears isStart and leaves the tile at its
            // scaled state instead of animating it out.
            if (!isStart) { // first time returns first view focus to home fragment

                v.setZ(1f);

                // animation out
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_out_tv);
                v.startAnimation(anim);

                // makes the view on it's resting state
                anim.setFillAfter(true);

            } else {

                isStart = false;
            }
        }
    }

    /**
     * Arms the snap-back only while the fragment is not stopped; onStop calls it before setting
     * isStopped.
     */
    public void resetRows(){
        if (!isStopped)
            isStart = true;
    }

    @Override
    public void onClick(View v) {
        // The cache is reset before the new selection is stored, so nothing from an earlier pick
        // carries over.
        cache.reset();
        int n = (int)v.getTag();

        // Index range picks the row; the size check ignores tiles with no backing item.
        if (n<5 & movies.size() > n){ // movie clicked
            cache.setMovie(movies.get(n));
            cache.setFaves(mListener.getFaveMovies());
            mListener.startEvent(HomeActivity.GET_MOVIE);
        } else if(n>=5 & tvs.size() > n-5) { // tv clicked
            cache.setTv(tvs.get(n-5));
            cache.setFaves(mListener.getFaveTVs());

            mListener.startEvent(HomeActivity.PLAY_TV);
        }
    }
}
