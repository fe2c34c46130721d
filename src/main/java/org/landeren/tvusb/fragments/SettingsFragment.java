/*
 * Builds the settings screen: a greeting with the user name from the fragment arguments, a clock
 * refreshed through the activity's handler, and five icon buttons. Each icon carries a one-letter
 * string tag, and the shared click and focus listeners switch on that tag to decide the action or
 * the artwork. Clicks are forwarded to the activity as events through InterfaceHomeFrag, and
 * logout first clears the saved login in shared preferences. Gaining focus swaps an icon to its
 * highlighted drawable and drops its padding, while losing focus restores the plain drawable and
 * the padding.
 */
package org.landeren.tvusb.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import java.text.DateFormat;
import java.util.Date;

import org.landeren.tvusb.Activities.HomeActivity;
import org.landeren.tvusb.Activities.MainActivity;
import org.landeren.tvusb.R;
import org.landeren.tvusb.interfaces.InterfaceHomeFrag;

public class SettingsFragment extends Fragment implements View.OnClickListener,
        View.OnFocusChangeListener {

    /**
     * Tag values that identify each icon in onClick and onFocusChange; they must stay distinct,
     * since both methods switch on them.
     */
    private static final String PLAYER = "V";
    private static final String LOGOUT = "W";
    private static final String ABOUT_US = "X";
    private static final String AGB = "Y";
    private static final String SUBSCRIBE = "Z";

    private ImageView playerSelect, subscribe;
    private ImageView agb, aboutUs;
    private ImageView logOut;
    private TextView nameText, dateText;
    private InterfaceHomeFrag mListener;
    private ConstraintLayout constraintLayout;
    private ConstraintSet set;
    private String mUserName = "";
    /**
     * Inner padding of an unfocused icon in pixels, 10 dp converted in onCreateView.
     */
    private int padding;

    public SettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        nameText = view.findViewById(R.id.nameText);
        Bundle mainBundle = getArguments();
        // Without arguments the name line keeps its layout text and mUserName stays empty.
        if (mainBundle != null) {
            //get user name from the fragment arguments
            mUserName = mainBundle.getString(MainActivity.USER_NAME_KEY, "");
            // The localized prefix is joined directly to the name, for example a prefix of "Name:
            // " and the name user1 give "Name: user1", so no space is added unless the string
            // resource ends with one.
            nameText.setText(getString(R.string.nameInSettings).concat(mUserName));
        }

        // Repeats the assignment from onAttach, which already rejected any context that does not
        // implement InterfaceHomeFrag.
        mListener = (InterfaceHomeFrag) getActivity();

        constraintLayout = view.findViewById(R.id.accountConst);
        set = new ConstraintSet();

        playerSelect = view.findViewById(R.id.playerSelect);
        subscribe = view.findViewById(R.id.subscribe);
        agb = view.findViewById(R.id.agb);
        aboutUs = view.findViewById(R.id.aboutUs);
        logOut = view.findViewById(R.id.logOut);

        dateText = view.findViewById(R.id.settingsDate);

        //set Tag for every icon to recognise them
        playerSelect.setTag(PLAYER);
        subscribe.setTag(SUBSCRIBE);
        agb.setTag(AGB);
        aboutUs.setTag(ABOUT_US);
        logOut.setTag(LOGOUT);

        //set listeners
        playerSelect.setOnClickListener(this);
        playerSelect.setOnFocusChangeListener(this);
        subscribe.setOnFocusChangeListener(this);
        subscribe.setOnClickListener(this);
        agb.setOnFocusChangeListener(this);
        agb.setOnClickListener(this);
        aboutUs.setOnFocusChangeListener(this);
        aboutUs.setOnClickListener(this);
        logOut.setOnFocusChangeListener(this);
        logOut.setOnClickListener(this);

        // Gives the player icon the initial focus so remote navigation starts there.
        playerSelect.requestFocus();

        float density = getResources().getDisplayMetrics().density;
        // For example at density 2.0 this gives 20 px; it has to be set before any focus loss,
        // which applies it to the icon.
        padding = (int) (10 * density);
        // The first call starts the once-per-second update cycle described on setTime.
        setTime();

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast when the host activity cannot receive the events and handler requests this
        // fragment makes.
        if (context instanceof InterfaceHomeFrag) {
            mListener = (InterfaceHomeFrag) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Shows the current date and time, then asks the activity's handler for TIME_MESSAGE after
     * 1000 ms, so the activity can call this again and keep the clock ticking each second.
     */
    public void setTime() {
        // Medium date and medium time in the device's default locale, formatted fresh on every
        // tick.
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);

        String date = dateFormat.format(new Date());

        dateText.setText(date);

        // schedule the next clock update in one second
        Handler handler = mListener.getHandler();
        // When the activity has no handler, the clock shows this time once and stops updating.
        if (handler != null) {
            handler.sendEmptyMessageDelayed(HomeActivity.TIME_MESSAGE, 1000);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View view) {
        // Maps the tag to a local action code; a tag outside the five constants leaves -1, which
        // matches no case so the click does nothing, and a view with no tag would make the string
        // switch throw NullPointerException.
        int id = -1;
        String tag = (String) view.getTag();
        switch (tag) {
            case PLAYER:
                id = 4;
                break;
            case SUBSCRIBE:
                id = 1;
                break;
            case AGB:
                id = 2;
                break;
            case ABOUT_US:
                id = 3;
                break;
            case LOGOUT:
                id = 0;
                break;
        }
        switch (id) {
            case 4:
                mListener.startEvent(HomeActivity.SELECT_PLAYER);
                break;
            case 1:
                mListener.startEvent(HomeActivity.GET_SUBSCRIBE);
                break;
            case 2:
                mListener.startEvent(HomeActivity.GET_AGB);
                break;
            case 3:
                mListener.startEvent(HomeActivity.GET_ABOUT);
                break;
            // Logout clears the stored password and the save-user flag before logging out, so the
            // login is not restored afterwards.
            case 0:
                //clear the saved login before logging out
                SharedPreferences prefs = getActivity().getSharedPreferences(
                        MainActivity.PREF_KEY, Context.MODE_PRIVATE);
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background, so the cleared values are already visible when the logout event
                // runs.
                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.putString(MainActivity.PASSWORD_KEY, "");
                prefsEditor.putBoolean(MainActivity.SAVE_USER_KEY, false);
                prefsEditor.apply();
                mListener.startEvent(HomeActivity.LOG_OUT);
                break;
        }
    }

    @Override
    public void onFocusChange(View view, boolean focus) {
        set = new ConstraintSet();
        set.clone(constraintLayout);
        if (focus) {
            // Notifies the activity on every focus gain, before the icon is restyled.
            mListener.checkView();
            // Uses its own codes, different from those in onClick, only to pick the highlighted
            // drawable; an unknown tag leaves -1 and changes nothing.
            int id = -1;
            String tag = (String) view.getTag();
            switch (tag) {
                case PLAYER:
                    id = 4;
                    break;
                case SUBSCRIBE:
                    id = 0;
                    break;
                case AGB:
                    id = 1;
                    break;
                case ABOUT_US:
                    id = 2;
                    break;
                case LOGOUT:
                    id = 3;
                    break;
            }
            switch (id) {
                case 4:
                    ((ImageView) view).setImageResource(R.drawable.ic_player_select_f);
                    // Zero padding lets the highlighted drawable fill the whole view, so the
                    // focused icon looks larger than the padded unfocused one.
                    view.setPadding(0, 0, 0, 0);
                    break;
                case 0:
                    ((ImageView) view).setImageResource(R.drawable.ic_subscribe_f);
                    view.setPadding(0, 0, 0, 0);
                    break;
                case 1:
                    ((ImageView) view).setImageResource(R.drawable.ic_agbs_f);
                    view.setPadding(0, 0, 0, 0);
                    break;
                case 2:
                    ((ImageView) view).setImageResource(R.drawable.ic_about_f);
                    view.setPadding(0, 0, 0, 0);
                    break;
                case 3:
                    ((ImageView) view).setImageResource(R.drawable.ic_logout_f);
                    view.setPadding(0, 0, 0, 0);
                    break;
            }
        } else {
            int id = -1;
            String tag = (String) view.getTag();
            switch (tag) {
                case PLAYER:
                    id = 4;
                    break;
                case SUBSCRIBE:
                    id = 0;
                    break;
                case AGB:
                    id = 1;
                    break;
                case ABOUT_US:
                    id = 2;
                    break;
                case LOGOUT:
                    id = 3;
                    break;
            }
            switch (id) {
                case 4:
                    ((ImageView) view).setImageResource(R.drawable.ic_player_select);
                    // Restores the padding from onCreateView, shrinking the drawable back inside
                    // the view by padding pixels on each side.
                    view.setPadding(padding, padding, padding, padding);
                    break;
                case 0:
                    ((ImageView) view).setImageResource(R.drawable.ic_subscribe);
                    view.setPadding(padding, padding, padding, padding);
                    break;
                case 1:
                    ((ImageView) view).setImageResource(R.drawable.ic_agb);
                    view.setPadding(padding, padding, padding, padding);
                    break;
                case 2:
                    ((ImageView) view).setImageResource(R.drawable.ic_about);
                    view.setPadding(padding, padding, padding, padding);
                    break;
                case 3:
                    ((ImageView) view).setImageResource(R.drawable.ic_logout);
                    view.setPadding(padding, padding, padding, padding);
                    break;
            }
        }
    }
}
