/*
 * Displays server-supplied text for an information page in one of two layouts: the about variant
 * with the big logo and app version, or the rules variant with the small logo. onCreateView reads
 * the mode and domain from the arguments, adjusts visibility and sends the request;
 * onConnectorReturn fills the views from the unpacked reply or shows an error text. onDestroy
 * cancels a request still pending.
 */
package org.landeren.tvusb.fragments;

import android.app.Fragment;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import me.biubiubiu.justifytext.library.JustifyTextView;

import org.landeren.tvusb.Activities.HomeActivity;
import org.landeren.tvusb.Activities.MainActivity;
import org.landeren.tvusb.R;
import org.landeren.tvusb.interfaces.InterfaceHomeFrag;
import org.landeren.tvusb.interfaces.TaskListener;
import org.landeren.tvusb.network.Connector;
import org.landeren.tvusb.network.JSONParser;

/**
 * Shows either the about page or the rules text, chosen by the INFO_FRAG argument, both filled
 * from one "About" request to the server.
 */
public class ShowInfoFragment extends Fragment implements TaskListener {

    private ImageView smallLogo, bigLogo;
    private TextView titleText, versionText;
    private JustifyTextView mainText;
    private InterfaceHomeFrag mListener;
    private Connector mConnector;
    private JSONParser mJsonParser;

    private boolean isAbout = false;
    private String mDomain = "{YOUR-DOMAIN-ID}";
    private String mVersionString = "Software Version: ";
    /**
     * Filled by unpackInfo; the positions used here are 0 for the title, 1 for the about text, 2
     * for the rules text and 3 for a logo URL that Picasso loads into bigLogo.
     */
    private ArrayList<String> data = new ArrayList<String>();

    public ShowInfoFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_show_info, container, false);
        smallLogo = v.findViewById(R.id.logosmall);
        bigLogo = v.findViewById(R.id.logoBig);
        titleText = v.findViewById(R.id.titleInfo);
        mainText = v.findViewById(R.id.mainText);
        versionText = v.findViewById(R.id.versionText);

        mJsonParser = new JSONParser();
        mConnector = new Connector(this);

        if (getActivity() instanceof InterfaceHomeFrag) {
            mListener = (InterfaceHomeFrag) getActivity();
        }

        Bundle mainStuff = getArguments();
        if (mainStuff != null) {
            Bundle appStuff = mainStuff.getBundle(MainActivity.APP_BUNDLE_KEY);
            // A missing flag means the rules variant; the domain keeps its field default when the
            // app bundle or its domain entry is absent.
            isAbout = mainStuff.getBoolean(HomeActivity.INFO_FRAG, false);
            if (appStuff != null) {
                mDomain = appStuff.getString(MainActivity.DOMAIN_KEY,
                        "{YOUR-DOMAIN-ID}");
            }
        }

        if (isAbout) {
            smallLogo.setVisibility(View.GONE);
            versionText.setVisibility(View.VISIBLE);
            // Hides the version line instead when the version cannot be read.
            setVersionText();
        } else {
            bigLogo.setVisibility(View.GONE);
            versionText.setVisibility(View.GONE);
        }

        mJsonParser.addPair("MethodName", "About");
        mJsonParser.addPair("Domain", mDomain);
        // The request is sent on every view creation, so recreating the view asks the server
        // again.
        mConnector.execute(mJsonParser.getJSON());

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any request still running and drops the reference as the fragment is destroyed.
        if (mConnector != null) {
            mConnector.cancel(true);
            mConnector = null;
        }
        mListener = null;
    }

    private void setVersionText() {
        String version = getVersionString();
        if (version != null) {
            versionText.setText(mVersionString + version);
        } else {
            versionText.setVisibility(View.GONE);
        }
    }

    private String getVersionString() {
        PackageManager manager = getActivity().getPackageManager();
        PackageInfo info = null;
        // Any failure, such as the package not being found, yields null and so hides the version
        // line.
        try {
            info = manager.getPackageInfo(MainActivity.PACKAGE_NAME, 0);
        } catch (Exception ignored) {
        }
        if (info != null) {
            return info.versionName;
        } else {
            return null;
        }
    }

    @Override
    public void onConnectorReturn(String result) {
        if (mJsonParser.unpackInfo(result, data)) {
            if (isAbout) {
                titleText.setText(data.get(0));
                // Only the about text is guarded against null; the title is set from index 0
                // whatever it holds.
                if (data.get(1) != null) {
                    mainText.setText(data.get(1));
                }
                Picasso.with(getActivity()).load(data.get(3)).into(bigLogo);
            } else {
                titleText.setText(getString(R.string.rules));
                mainText.setText(data.get(2));
            }

        } else {
            // error "-32" is handed to the activity instead of being shown here
            if (mJsonParser.getError().equals("-32")) {
                // With no listener the code falls through and shows the generic error text like
                // any other failure.
                if (mListener != null) {
                    mListener.startEvent(18);
                    return;
                }
            }

            // Both variants show the same error title; the rules variant adds the
            // readAGBFromServer string on a new line.
            if (isAbout) {
                titleText.setText(getString(R.string.errorTitle));
                mainText.setText(getString(R.string.errorContent));
            } else {
                titleText.setText(getString(R.string.errorTitle));
                mainText.setText(getString(R.string.errorContent).concat("\n")
                        .concat(getString(R.string.readAGBFromServer)));
            }
        }
    }

    @Override
    public void onConnectorReturn(String result, String parentTag) {

    }
}
