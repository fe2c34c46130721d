/*
 * Lets a user enter an email address and send it to the server as a RegisterUser request, either
 * to register or, when the launching intent sets isChange, to reset a password. The tick box gates
 * the send button, and the button stays disabled while a request is running. The reply from
 * Connector comes back through onConnectorReturn, which opens MessageActivity with a success or
 * error text. When that message screen returns, the activity closes only if the request succeeded.
 * A terms fragment can be laid over the form; it is pushed on the back stack, and the back key
 * closes it first.
 */
package org.landeren.tvusb.Activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.landeren.tvusb.R;
import org.landeren.tvusb.fragments.ShowInfoFragment;
import org.landeren.tvusb.interfaces.TaskListener;
import org.landeren.tvusb.network.Connector;
import org.landeren.tvusb.network.JSONParser;

/**
 * <p>
 * Activity to allay non-registered and registered users to register or reset their user passwords.
 */
public class RegisterActivity extends AppCompatActivity implements TaskListener {

    /**
     * Set by onConnectorReturn from whether the reply unpacked; onActivityResult reads it to
     * decide between finishing and staying for another try.
     */
    boolean isComplete = false;
    /**
     * Comes from the "isChange" intent extra; it switches the labels, the logo and the success
     * message to the password-reset wording.
     */
    boolean isChange = false;
    //Web connection object
    private Connector connector;
    private JSONParser mJsonParser;
    //User entry objects
    private EditText email;
    private CheckBox accept;
    private Button register;
    // Top Image
    private ImageView logo;
    //Fragment Stuff
    private String mDomain;
    private Fragment mFragment;
    private FragmentManager mFragmentManager;
    private Bundle mBundle;
    private FrameLayout mAGBFrag;
    private ProgressBar mProgressBar;
    private View mOverlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // The extras are also kept whole for showAGB; without extras, mDomain stays null and
        // isChange stays false.
        mBundle = getIntent().getExtras();
        if (mBundle != null) {
            mDomain = mBundle.getString(MainActivity.DOMAIN_KEY, "");
            isChange = mBundle.getBoolean("isChange", false);
        }

        email = findViewById(R.id.email_entry);
        accept = findViewById(R.id.acceptBox);
        register = findViewById(R.id.registerButton);
        mProgressBar = findViewById(R.id.progressBarReg);
        mOverlay = findViewById(R.id.overLayReg);
        logo = findViewById(R.id.imageView8);
        mAGBFrag = findViewById(R.id.agbFrag);
        //Changing text color when in TextView AGB is focused
        findViewById(R.id.showAGBText).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    ((TextView) v).setTextColor(getResources().getColor(R.color.colorAccent));
                } else {
                    ((TextView) v).setTextColor(Color.parseColor("#ffffff"));
                }
            }
        });
        //Setup fragments
        mFragmentManager = getFragmentManager();
        if (isChange) {
            accept.setText(getString(R.string.confirmChange));
            register.setText(getString(R.string.resetPasswordButton));
            logo.setImageResource(R.drawable.ic_user);
        }

        // The button starts in the same state as the box, and the listener below keeps it that
        // way, so the button is enabled only while the box is ticked.
        if (accept.isChecked()) {
            register.setEnabled(true);
        } else {
            register.setEnabled(false);
        }
        accept.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    register.setEnabled(true);
                } else {
                    register.setEnabled(false);
                }

            }
        });
    }

    /**
     * The button is disabled first so a second press cannot start another request while one is
     * running. An empty email sends nothing and re-enables the button right away. The parser built
     * here is kept in mJsonParser so onConnectorReturn can unpack the reply with it.
     */
    public void register(View view) {
        register.setEnabled(false);
        mJsonParser = new JSONParser();
        mJsonParser.addPair("MethodName", "RegisterUser");
        if (email.getText().length() > 0) {
            mJsonParser.addPair("Identifier", email.getText().toString());
            mJsonParser.addPair("Domain", mDomain);
            // The overlay takes focus, which moves D-pad focus off the form while the request
            // runs; onConnectorReturn hides it again.
            mOverlay.setVisibility(View.VISIBLE);
            mOverlay.requestFocus();
            mProgressBar.setVisibility(View.VISIBLE);
            connector = new Connector(this);
            connector.execute(mJsonParser.getJSON());
        } else {
            register.setEnabled(true);
        }
    }

    @Override
    public void onConnectorReturn(String result) {
        String emailText;
        if (isChange) {
            emailText = getString(R.string.resetSuccessEmail);
        } else {
            emailText = getString(R.string.regSuccessEmail);
        }
        mProgressBar.setVisibility(View.GONE);
        mOverlay.setVisibility(View.GONE);
        Intent intent = new Intent(RegisterActivity.this, MessageActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("home", false);
        // Success only decides which text MessageActivity shows; either way the message screen
        // opens with "home" set to false.
        if (mJsonParser.unpack(result, JSONParser.REGISTER)) {
            bundle.putString(MainActivity.MESSAGE_KEY, emailText);
            isComplete = true;
        } else {
            bundle.putString(MainActivity.MESSAGE_KEY, getString(R.string.regError));
            isComplete = false;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtras(bundle);
        // Request code 7 is not checked in onActivityResult; any returning result goes through the
        // isComplete test.
        startActivityForResult(intent, 7);
        register.setEnabled(true);
    }

    @Override
    public void onConnectorReturn(String result, String type) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On failure the form stays open with the button re-enabled, so the user can edit the
        // email and resend.
        if (isComplete) {
            this.finish();
        }
    }

    public void showAGB(View view) {
        mFragment = new ShowInfoFragment();
        Bundle bundle = new Bundle();
        // The whole incoming extras bundle is nested under APP_BUNDLE_KEY, and the false INFO_FRAG
        // flag is passed along to ShowInfoFragment.
        bundle.putBoolean(HomeActivity.INFO_FRAG, false);
        bundle.putBundle(MainActivity.APP_BUNDLE_KEY, mBundle);
        mFragment.setArguments(bundle);
        // The "agb" tag is what onBackPressed looks up, and the back-stack entry is what hideAGB
        // pops.
        mFragmentManager.beginTransaction().replace(R.id.agbFrag, mFragment, "agb").addToBackStack("agb").commit();
        mAGBFrag.setVisibility(View.VISIBLE);
    }

    private void hideAGB() {
        mFragmentManager.popBackStack();
        mAGBFrag.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // While the fragment is attached, back closes it and hides its frame; only a second back
        // leaves the activity.
        if (mFragmentManager.findFragmentByTag("agb") != null) {
            hideAGB();
        } else {
            super.onBackPressed();
        }
    }
}
