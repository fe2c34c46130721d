/*
 * Shows the details page for the series held in ContentCache when the fragment is built, and lets
 * the user play it or toggle it as a favourite. The series text and images are bound in
 * onCreateView, and images that are not ready yet arrive later through addImageToContent, matched
 * by image id. Favourite toggles go through addToFaves and removeFromFaves, which share the
 * connector field as an in-flight guard that onConnectorReturn clears. The hosting activity must
 * implement InterfaceHomeFrag, which supplies the images and receives the play event.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import me.biubiubiu.justifytext.library.JustifyTextView;

import org.landeren.tvusb.Activities.HomeActivity;
import org.landeren.tvusb.Activities.MainActivity;
import org.landeren.tvusb.R;
import org.landeren.tvusb.contents.ContentCache;
import org.landeren.tvusb.contents.SeriesContent;
import org.landeren.tvusb.interfaces.InterfaceHomeFrag;
import org.landeren.tvusb.interfaces.TaskListener;
import org.landeren.tvusb.network.Connector;
import org.landeren.tvusb.network.JSONParser;

public class SeriesInfoFragment extends Fragment implements TaskListener, View.OnFocusChangeListener {

    /**
     * Mirrors the favourite icon currently shown; it is set from the series in onCreateView and
     * flipped by each accepted toggle, so a click picks between adding and removing.
     */
    boolean isFave = false;
    private InterfaceHomeFrag mListener;
    private SeriesContent seriesContent;
    private TextView nameText, yearText, countryText, directorText, castText;
    private JustifyTextView details;
    private Button playButton;
    private ImageView faveButton;
    private ImageView verticalPic, poster;
    private int normalWidth, normalHeight, scaledWidth, scaledHeight;
    private String mAccessToken;
    private JSONParser mJsonParser;
    /**
     * Non-null only while a favourite request is pending; it blocks a second toggle until
     * onConnectorReturn resets it.
     */
    private Connector connector;

    /**
     * The series is read from the shared cache once here, so this page keeps showing it even if
     * the cache later holds another series.
     */
    public SeriesInfoFragment() {
        // Fragments need a public no-argument constructor
        seriesContent = ContentCache.getCache().getSeries();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View ret = inflater.inflate(R.layout.fragment_series_info, container, false);

        Bundle mainStuff = getArguments();
        if(mainStuff != null) {
            // Without arguments the token stays null, and that null is what addToFaves and
            // removeFromFaves pass as TokenID.
            mAccessToken = mainStuff.getString(MainActivity.ACCESS_TOKEN_KEY);
        }

        // Converts dp sizes to pixels; with density 1.5 the normal size 66 dp becomes 99 px and
        // the scaled size 80 dp becomes 120 px, truncated toward zero by the int cast.
        float density = getResources().getDisplayMetrics().density;
        normalWidth = (int) (66 * density);
        normalHeight = (int) (66 * density);
        scaledWidth = (int) (80 * density);
        scaledHeight = (int) (80 * density);

        // The cast throws ClassCastException if the activity does not implement InterfaceHomeFrag.
        mListener = (InterfaceHomeFrag) getActivity();

        mJsonParser = new JSONParser();

        nameText = ret.findViewById(R.id.movieName);
        yearText = ret.findViewById(R.id.yearText);
        countryText = ret.findViewById(R.id.countryText);
        directorText = ret.findViewById(R.id.directorText);
        castText = ret.findViewById(R.id.castText);
        details = ret.findViewById(R.id.seriedDetailText);
        verticalPic = ret.findViewById(R.id.moviePicVert);
        poster = ret.findViewById(R.id.moviePoster);

        nameText.setText(seriesContent.getTitle());
        yearText.setText(seriesContent.getYear());
        countryText.setText(seriesContent.getCountry());
        directorText.setText(seriesContent.getDirector());
        castText.setText(seriesContent.getLanguage());
        details.setText(seriesContent.getStory());

        Bitmap image;
        // A null return leaves the view unchanged; the bitmap can still be set later by
        // addImageToContent once it is available under the same id.
        image = mListener.getImageFromHome(seriesContent.getVerticalImage().getPath(),
                                        seriesContent.getVerticalImage().getId(), HomeActivity.SERIES_INFO_FRAG, false, false);
        if (image != null) {
            verticalPic.setImageBitmap(image);
        }

        image = mListener.getImageFromHome(seriesContent.getPosterImage().getPath(),
                seriesContent.getPosterImage().getId(), HomeActivity.SERIES_INFO_FRAG, false, true);
        if (image != null) {
            poster.setImageBitmap(image);
        }

        playButton = ret.findViewById(R.id.playImage);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.startEvent(HomeActivity.GET_SERIES_EPISODES);
            }
        });

        faveButton = ret.findViewById(R.id.faveImage);
        faveButton.setOnFocusChangeListener(this);
        faveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isFave) {
                    removeFromFaves();
                } else {
                    addToFaves();
                }
            }
        });
        // Icon and flag are set together from the cached series so the first click chooses the
        // right action.
        if (seriesContent.isFave()) {
            faveButton.setImageResource(R.drawable.ic_favorite_s);
            isFave = true;
        } else {
            faveButton.setImageResource(R.drawable.ic_favorite);
            isFave = false;
        }
        return ret;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Puts focus on the play button each time the fragment starts, so remote navigation begins
        // there.
        playButton.requestFocus();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Like removeFromFaves, this changes the icon, the cached favourite state and isFave at once
     * without waiting for the server reply; it only sends when no request is pending, otherwise a
     * toast asks the user to wait and nothing changes.
     */
    private void addToFaves() {
        if(connector == null) {
            mJsonParser.addPair("MethodName", "AddToFavorite");
            mJsonParser.addPair("TokenID", mAccessToken);
            mJsonParser.addPair("ContentID", seriesContent.getcID());
            connector = new Connector(this);
            connector.execute(mJsonParser.getJSON());
            faveButton.setImageResource(R.drawable.ic_favorite_s);
            ContentCache.getCache().addToFaves(ContentCache.SERIES);
            isFave = true;
        } else {
            Toast.makeText(getActivity(), R.string.faveWait, Toast.LENGTH_SHORT).show();
        }
    }

    private void removeFromFaves() {
        if(connector == null) {
            mJsonParser.addPair("MethodName", "RemoveFavorite");
            mJsonParser.addPair("TokenID", mAccessToken);
            mJsonParser.addPair("ContentID", seriesContent.getcID());
            connector = new Connector(this);
            connector.execute(mJsonParser.getJSON());
            faveButton.setImageResource(R.drawable.ic_favorite);
            ContentCache.getCache().removeFromFaves(ContentCache.SERIES);
            isFave = false;
        } else {
            Toast.makeText(getActivity(), R.string.faveWait, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Called with images that arrive after onCreateView; an id matching the vertical image is
     * checked first, so if both ids were equal only the vertical view would change, and an unknown
     * id is ignored.
     */
    public void addImageToContent(Bitmap image, String id) {
        if (id.equals(seriesContent.getVerticalImage().getId())) {
            verticalPic.setImageBitmap(image);
        } else if (id.equals(seriesContent.getPosterImage().getId())) {
            poster.setImageBitmap(image);
            faveButton.setImageDrawable(faveButton.getDrawable());
        }
    }

    @Override
    public void onFocusChange(View view, boolean focus) {
        if (focus) {
            mListener.checkView();
            // Focus scales the view up and losing focus scales it back; fill-after keeps the view
            // at the size the animation ends on.
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_in_tv);
            view.startAnimation(animation);
            animation.setFillAfter(true);
        } else {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_out_tv);
            view.startAnimation(animation);
            animation.setFillAfter(true);
        }
    }

    @Override
    public void onConnectorReturn(String result) {
        // Clears the guard on any reply, success or failure, which re-enables the favourite
        // button; the result text is not inspected.
        connector = null;
    }

    @Override
    public void onConnectorReturn(String result, String parentTag) {

    }
}
