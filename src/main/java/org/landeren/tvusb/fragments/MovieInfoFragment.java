/*
 * Shows the details of the movie that ContentCache holds when the fragment is built: text fields,
 * a vertical picture, a poster, and play and favourite buttons. Images come through the activity's
 * getImageFromHome, and any that are not ready arrive later through addImageToContent, matched by
 * id. The favourite button sends AddToFavorite or RemoveFavorite through a Connector using the
 * access token from the arguments. The icon, ContentCache and isFave all change at once, without
 * waiting for the reply. Only one request runs at a time: a non-null connector blocks the next
 * toggle with a toast until onConnectorReturn clears it.
 */
package org.landeren.tvusb.fragments;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import me.biubiubiu.justifytext.library.JustifyTextView;

import org.landeren.tvusb.Activities.HomeActivity;
import org.landeren.tvusb.Activities.MainActivity;
import org.landeren.tvusb.R;
import org.landeren.tvusb.contents.ContentCache;
import org.landeren.tvusb.contents.MovieContent;
import org.landeren.tvusb.interfaces.InterfaceHomeFrag;
import org.landeren.tvusb.interfaces.TaskListener;
import org.landeren.tvusb.network.Connector;
import org.landeren.tvusb.network.JSONParser;

public class MovieInfoFragment extends Fragment implements TaskListener, View.OnFocusChangeListener {

    private ImageView playButton, faveButton, poster, verticalPic;
    private TextView nameText, yearText, countryText, directorText, castText;
    private JustifyTextView details;
    /**
     * Read in the constructor, so ContentCache must already hold the movie (HomeFragment.onClick
     * sets it) before this fragment is created.
     */
    private MovieContent movieContent;
    private InterfaceHomeFrag mListener;
    private int normalWidth, scaledWidth, normalHeight, scaledHeight;
    /**
     * Mirrors the heart icon and decides whether a click adds or removes the favourite.
     */
    boolean isFave = false;
    private String mAccessToken;
    private JSONParser mJsonParser;
    /**
     * Non-null while a favourite request is in flight; it blocks further toggles until
     * onConnectorReturn sets it back to null.
     */
    private Connector connector;

    public MovieInfoFragment() {
        movieContent = ContentCache.getCache().getMovie();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_movie_info, container, false);
        Bundle bundle = getArguments();
        if (bundle != null){
            // Without arguments, mAccessToken stays null and is sent that way in favourite
            // requests.
            mAccessToken = bundle.getString(MainActivity.ACCESS_TOKEN_KEY);
        }

        // Converts the icon sizes from dp to pixels: 66 dp at density 1.5 gives 99 px.
        float scale = getResources().getDisplayMetrics().density;
        normalWidth = (int) (66 * scale);
        normalHeight = (int) (66  * scale);
        scaledWidth = (int) (80 * scale);
        scaledHeight = (int) (80 * scale);

        mListener = (InterfaceHomeFrag) getActivity();
        mJsonParser = new JSONParser();

        nameText = view.findViewById(R.id.movieName);
        yearText = view.findViewById(R.id.yearText);
        countryText = view.findViewById(R.id.countryText);
        directorText = view.findViewById(R.id.directorText);
        castText = view.findViewById(R.id.castText);
        details = view.findViewById(R.id.movieDescriptionText);
        verticalPic = view.findViewById(R.id.moviePicVert);
        poster = view.findViewById(R.id.moviePoster);

        nameText.setText(movieContent.getTitle());
        yearText.setText(movieContent.getYear());
        countryText.setText(movieContent.getCountry());
        directorText.setText(movieContent.getDirector());
        castText.setText(movieContent.getCast());
        details.setText(movieContent.getAbout());

        Bitmap bitmap;

        // A null result leaves the view empty until addImageToContent receives the bitmap with
        // this image's id.
        if ((bitmap = mListener.getImageFromHome(movieContent.getVerticalImage().getPath(),
                movieContent.getVerticalImage().getId(), HomeActivity.MOVIE_INFO_FRAG, true, false))
                != null)
            verticalPic.setImageBitmap(bitmap);

        if ((bitmap = mListener.getImageFromHome(movieContent.getPosterImage().getPath(),
                movieContent.getPosterImage().getId(), HomeActivity.MOVIE_INFO_FRAG, false, true))
                != null)
            poster.setImageBitmap(bitmap);

        playButton = view.findViewById(R.id.playImage);
        playButton.setOnFocusChangeListener(this);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.startEvent(HomeActivity.PLAY_MOVIE);
            }
        });

        faveButton = view.findViewById(R.id.faveImage);
        faveButton.setOnFocusChangeListener(this);
        faveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFave) {
                    removeFromFaves();
                }else {
                    addToFaves();
                }
            }
        });

        // The initial heart state and isFave come from the movie's own favourite flag.
        if (movieContent.isFave()){
            faveButton.setImageResource(R.drawable.ic_favorite_s);
            isFave = true;
        } else {
            faveButton.setImageResource(R.drawable.ic_favorite);
            isFave = false;
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Play takes focus first whenever the fragment starts.
        playButton.requestFocus();
    }


    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Builds the request on the shared parser and starts it, then updates the icon, the cache's
     * favourites and isFave without waiting for the result.
     */
    private void addToFaves(){
        if (connector == null) {

            mJsonParser.addPair("MethodName", "AddToFavorite");
            mJsonParser.addPair("TokenID", mAccessToken);
            mJsonParser.addPair("ContentID", movieContent.getcID());

            connector = new Connector(this);
            connector.execute(mJsonParser.getJSON());

            faveButton.setImageResource(R.drawable.ic_favorite_s);
            ContentCache.getCache().addToFaves(ContentCache.MOVIE);

            this.isFave = true;

        } else {
            // A request is still running, so the click is refused with a short message.
            Toast.makeText(getActivity(), R.string.faveWait, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * The mirror of addToFaves: it sends RemoveFavorite and restores the outline icon, the cache
     * entry and isFave at once.
     */
    private void removeFromFaves(){
        if (connector == null) {

            mJsonParser.addPair("MethodName", "RemoveFavorite");
            mJsonParser.addPair("TokenID", mAccessToken);
            mJsonParser.addPair("ContentID", movieContent.getcID());

            connector = new Connector(this);
            connector.execute(mJsonParser.getJSON());

            faveButton.setImageResource(R.drawable.ic_favorite);
            ContentCache.getCache().removeFromFaves(ContentCache.MOVIE);
            this.isFave = false;
        } else {
            Toast.makeText(getActivity(), R.string.faveWait, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onConnectorReturn(String result) {
        // The reply is not inspected; clearing connector only re-enables the favourite button.
        connector = null;
    }

    /**
     * The vertical image id is checked before the poster id, so a bitmap is placed in at most one
     * of the two views.
     */
    public void addImageToContent(Bitmap bitmap, String id){
        if (id.equals(movieContent.getVerticalImage().getId())){
            verticalPic.setImageBitmap(bitmap);
        } else  if (id.equals(movieContent.getPosterImage().getId())) {
            poster.setImageBitmap(bitmap);
            playButton.setImageDrawable(playButton.getDrawable());
            faveButton.setImageDrawable(faveButton.getDrawable());
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {

            mListener.checkView();

            // The play button alone swaps to its focused icon; both buttons get the scale
            // animation.
            if (v == playButton)
                playButton.setImageDrawable(getActivity().getResources()
                        .getDrawable(R.drawable.ic_play_f));

            // animation in
            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_in_tv);
            v.startAnimation(anim);

            // makes the view in it's end state of animation
            anim.setFillAfter(true);

        } else {

            // On focus loss, the play button goes back to its normal icon.
            if (v == playButton)
                playButton.setImageDrawable(getActivity().getResources()
                        .getDrawable(R.drawable.ic_play));

            // animation out
            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_out_tv);
            v.startAnimation(anim);

            // makes the view on it's resting state
            anim.setFillAfter(true);
        }
    }

    @Override
    public void onConnectorReturn(String result, String type) {
        // nothing to do
    }
}
