/*
 * Runs the sign-in screen and drives a chain of server calls, each started through a Connector
 * that reports back to one of the two onConnectorReturn methods. A login tap first asks for the
 * app version. If the server version is newer, UpdateActivity opens. Otherwise the server time is
 * fetched, then Login is sent, and a success opens HomeActivity with the token, the credentials
 * and the clock offset. mJsonParser, connector and sessionCheck are shared across these steps:
 * each call replaces the parser, and the matching callback unpacks the reply with it. Errors and
 * prompts go to MessageActivity, and its result codes 10, 20 and 50 pick up the chain again in
 * onActivityResult.
 */
package org.landeren.tvusb.Activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import org.landeren.tvusb.R;
import org.landeren.tvusb.interfaces.TaskListener;
import org.landeren.tvusb.network.Connector;
import org.landeren.tvusb.network.JSONParser;

public class MainActivity extends AppCompatActivity implements TaskListener {

    public static String SERVER_ADDRESS = "http://203.0.113.10:8080/UI/webservice/index.php";
    public static String PACKAGE_NAME = "org.landeren.tvusb";
    /**
     * These strings serve both as SharedPreferences keys and as Bundle extra keys; MessageActivity
     * reads its text under MESSAGE_KEY.
     */
    public static String PREF_KEY = "tvusb_key", EMAIL_KEY = "email_key", PASSWORD_KEY = "password_key", SAVE_USER_KEY = "save_user", ACCESS_TOKEN_KEY = "access_token", DOMAIN_KEY = "Domain", CHECK_VERSION = "tokenUpdate", USER_NAME_KEY = "name_key", MESSAGE_KEY = "tvusb_search", GET_SERVER_TIME = "time", APP_BUNDLE_KEY = "org.landeren.tvusb", DELTA_TIME = "deltaTime", PLAN_EXP = "planExpireTime";
    private ConstraintLayout mConstraintLayout;
    private EditText mEmailText, mPasswordText;
    private CheckBox mRememberBox;
    private Button logInButton;
    private SharedPreferences mPreferences;
    private JSONParser mJsonParser;
    private TextView mForgotText;
    /**
     * When true, loadData stops overwriting the email and password fields from preferences, so a
     * retry after returning from MessageActivity keeps what the user typed.
     */
    private boolean saveUser, sessionCheck = false;
    private Connector connector;
    private String mDomain, mVersion;
    private View mOverlay;
    private ProgressBar mProgressBar;
    /**
     * Server clock minus local clock, set from the GetServerTime reply and passed on to
     * HomeActivity.
     */
    private long deltaTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call cannot move below
        // it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        mConstraintLayout = findViewById(R.id.loginConst);
        logInButton = findViewById(R.id.logInButton);
        mEmailText = findViewById(R.id.email_entry);
        mPasswordText = findViewById(R.id.mobileEntry);
        mRememberBox = findViewById(R.id.rememberMeBox);
        mForgotText = findViewById(R.id.forgotPassword);
        mProgressBar = findViewById(R.id.progressBar);
        mOverlay = findViewById(R.id.overLay);
        mVersion = this.getVersionString();

        // Gives the focused link a visible highlight, the accent colour, and white when it loses
        // focus.
        mForgotText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    ((TextView) v).setTextColor(getResources().getColor(R.color.colorAccent));
                }else{
                    ((TextView) v).setTextColor(Color.parseColor("#ffffff"));
                }
            }
        });

        mForgotText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, RegisterActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString(DOMAIN_KEY, MainActivity.this.mDomain);
                bundle.putBoolean("isChange", true);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        // Auto-login: if remember-me was saved and both stored fields are non-empty, the form is
        // hidden and HomeActivity starts with the stored credentials but no token; onResume shows
        // the form again on return.
        loadData();
        if (saveUser) {
            if (mEmailText.getText().length() > 0 && mPasswordText.getText().length() > 0) {
                    mConstraintLayout.setVisibility(View.GONE);
                    Intent intent = new Intent(this, HomeActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString(PASSWORD_KEY, mPasswordText.getText().toString());
                    bundle.putString(EMAIL_KEY, mEmailText.getText().toString());
                    bundle.putString(DOMAIN_KEY, mDomain);
                    intent.putExtras(bundle);
                    startActivity(intent);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Persists or clears the stored credentials, depending on the checkbox state at the time.
        saveData();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels any request still running so its callback does not act on a stopped screen, and
        // unlocks the button; with no request pending, nothing changes.
        if (connector != null) {
            connector.cancel(true);
            connector = null;
            hideLoadingUI();
        }
    }

    /**
     * Last step of the chain. It sends "0" on a first attempt and "1" once the user has confirmed
     * taking over an active session. No tag is passed, so the reply arrives in the single-argument
     * onConnectorReturn.
     */
    private void signIn(String isConfirmed) {
        mJsonParser = new JSONParser();
        mJsonParser.addPair("MethodName", "Login");
        mJsonParser.addPair("UserName", mEmailText.getText().toString());
        mJsonParser.addPair("Password", mPasswordText.getText().toString());
        mJsonParser.addPair("Domain", mDomain);
        mJsonParser.addPair("DeviceType", "");
        mJsonParser.addPair("DeviceModel", "");
        mJsonParser.addPair("IsConfirmed", isConfirmed);
        mJsonParser.addPair("NetworkType", "wifi");

        mOverlay.setVisibility(View.VISIBLE);
        mOverlay.requestFocus();
        mProgressBar.setVisibility(View.VISIBLE);
        connector = new Connector(this);
        connector.execute(mJsonParser.getJSON());
    }

    private String getVersionString() {
        PackageManager manager = this.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(PACKAGE_NAME, 0);
        } catch (Exception ignored) {
        }
        // Falls back to "1.0.0" when the package lookup fails, so the version check still has
        // something to compare against.
        return info != null ? info.versionName : "1.0.0";
    }

    private void showLoadingUI() {
        mOverlay.setVisibility(View.VISIBLE);
        mOverlay.requestFocus();
        mProgressBar.setVisibility(View.VISIBLE);
        logInButton.setClickable(false);
    }

    private void hideLoadingUI() {
        mProgressBar.setVisibility(View.GONE);
        mOverlay.setVisibility(View.GONE);
        logInButton.setClickable(true);
    }

    /**
     * First server call of a login. The CHECK_VERSION tag routes the reply to the version branch
     * of the two-argument callback.
     */
    private void getVersion() {
        mJsonParser = new JSONParser();
        mJsonParser.addPair("MethodName", "GetAppVersion");
        mJsonParser.addPair("DomainGID", mDomain);
        mJsonParser.addPair("Type", "23");
        connector = new Connector(this);
        connector.execute(mJsonParser.getJSON(), CHECK_VERSION);
    }

    /**
     * Does nothing unless both fields are non-empty. Otherwise it locks the button behind the
     * overlay and starts the version check.
     */
    public void logIn(View view) {
        if (mEmailText.getText().length() > 0 && mPasswordText.getText().length() > 0) {
            showLoadingUI();
            getVersion();
        }
    }

    private void loadData() {
        mPreferences = getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        saveUser = mPreferences.getBoolean(SAVE_USER_KEY, false);
        // A stored domain overrides this built-in default, which is sent with every request.
        mDomain = mPreferences.getString(DOMAIN_KEY, "{8BF5008A-6B93-26A9-C4A3-05C958CB5B04}");

        if (!sessionCheck) {
            mEmailText.setText(mPreferences.getString(EMAIL_KEY, ""));
            mPasswordText.setText(mPreferences.getString(PASSWORD_KEY, ""));
        }

        mRememberBox.setChecked(saveUser);
    }

    public void register(View view) {
        Intent intent = new Intent(this, RegisterActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString(DOMAIN_KEY, this.mDomain);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    public void forgotPassword(View view) {
    }

    /**
     * Saves the credentials when remember-me is checked; otherwise saves empty strings, so the
     * next onCreate finds nothing to auto-login with.
     */
    private void saveData() {
        if (mRememberBox.isChecked()) {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putBoolean(SAVE_USER_KEY, true);
            editor.putString(EMAIL_KEY, mEmailText.getText().toString());
            editor.putString(PASSWORD_KEY, mPasswordText.getText().toString());
            editor.apply();
        } else {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putBoolean(SAVE_USER_KEY, false);
            editor.putString(EMAIL_KEY, "");
            editor.putString(PASSWORD_KEY, "");
            editor.apply();
        }
    }

    private void getServerClock() {
        // reset is called on the parser from the previous step, which getVersion has already
        // created, before it is replaced.
        mJsonParser.reset();
        mJsonParser = new JSONParser();
        mJsonParser.addPair("MethodName", "GetServerTime");
        connector = new Connector(this);
        connector.execute(mJsonParser.getJSON(), GET_SERVER_TIME);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restores the form hidden by auto-login, then reloads the preferences; that reload leaves
        // the typed fields alone while sessionCheck is set.
        if (mConstraintLayout.getVisibility() == View.GONE) {
            mConstraintLayout.setVisibility(View.VISIBLE);
        }
        loadData();
    }

    @Override
    public void onConnectorReturn(String data) {
        // The reply is the Login reply, because signIn is the only call made without a tag.
        if (mJsonParser.unpack(data, 1)) {
            Log.d("sigin", mPreferences.getString(DOMAIN_KEY, "error"));
            Intent intent = new Intent(this, HomeActivity.class);
            Bundle mNumBundle = new Bundle();
            mNumBundle.putString(ACCESS_TOKEN_KEY, mJsonParser.getToken());
            mNumBundle.putString(DOMAIN_KEY, mDomain);
            mNumBundle.putString(USER_NAME_KEY, mJsonParser.getValue());
            mNumBundle.putString(EMAIL_KEY, mEmailText.getText().toString());
            mNumBundle.putString(PASSWORD_KEY, mPasswordText.getText().toString());
            mNumBundle.putLong(DELTA_TIME, deltaTime);
            mNumBundle.putLong(PLAN_EXP, mJsonParser.getTime());
            intent.putExtras(mNumBundle);
            logInButton.setClickable(true);
            // The password is put in the bundle before the field is cleared, so HomeActivity still
            // gets it.
            mPasswordText.setText("");
            startActivity(intent);
            hideLoadingUI();
        } else {
            // A session is already active for this user; ask whether to sign in anyway
            if (mJsonParser.getError().equals("-57")) {
                sessionCheck = true;
                Intent intent = new Intent(this, MessageActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("home", true);
                bundle.putBoolean("retry", true);
                bundle.putString(MESSAGE_KEY, getString(R.string.sessionActiveMessage));
                intent.putExtras(bundle);
                // Request code 20: OK retries with IsConfirmed "1", cancel just unlocks the form.
                // The loading overlay stays up until then.
                startActivityForResult(intent, 20);
            } else {
                if (mConstraintLayout.getVisibility() == View.INVISIBLE) {
                    mConstraintLayout.setVisibility(View.VISIBLE);
                }
                hideLoadingUI();
                Intent intent = new Intent(this, MessageActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("home", false);
                Log.e("errorcode", mJsonParser.getError());
                // An error of "-1" is shown as a wrong password; every other code is shown as a
                // connection error.
                if(mJsonParser.getError().equals("-1")){
                    bundle.putString(MESSAGE_KEY, this.getString(R.string.passWrong));
                }else{
                    bundle.putString(MESSAGE_KEY, this.getString(R.string.connectionError));
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onConnectorReturn(String data, String tag) {
        // Routes by tag: GET_SERVER_TIME is the clock reply, and anything else is treated as the
        // version reply.
        if (tag.equals(GET_SERVER_TIME)) {
            if (mJsonParser.unpack(data, 9)) {
                // For example, a server time of 5000 and a local time of 4200 give a deltaTime of
                // 800.
                deltaTime = mJsonParser.getTime() - System.currentTimeMillis();
                signIn("0");
                // Runs right after the login request starts, so the remember-me choice is stored
                // before the reply arrives.
                saveData();
            } else {
                hideLoadingUI();
                Intent intent = new Intent(this, MessageActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("home", true);
                bundle.putBoolean("retry", true);
                bundle.putString(MESSAGE_KEY, getString(R.string.connectionError));
                intent.putExtras(bundle);
                // Request code 10: OK fetches the clock again.
                startActivityForResult(intent, 10);
            }
        } else {
            if (mJsonParser.unpack(data, JSONParser.CHECK_VERSION)) {
                // A value of "-1" skips the comparison and goes straight on to the clock, as an
                // equal or older server version does.
                if (!mJsonParser.getValue().equals("-1")) {
                    if (compareVersions(mJsonParser.getValue(), mVersion) > 0) {
                        Intent intent = new Intent(this, UpdateActivity.class);
                        intent.putExtra(UpdateActivity.URL_KEY, mJsonParser.getUrl());
                        intent.putExtra(UpdateActivity.FORCE_KEY, mJsonParser.isForce());
                        // The overlay stays up while the update screen runs; request code 50
                        // decides what happens next.
                        startActivityForResult(intent, 50);
                    }else {
                        getServerClock();
                    }
                } else {
                    getServerClock();
                }
            } else {
                if (mConstraintLayout.getVisibility() == View.INVISIBLE) {
                    mConstraintLayout.setVisibility(View.VISIBLE);
                }
                hideLoadingUI();
                Intent intent = new Intent(this, MessageActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("home", false);
                Log.e("errorcode", mJsonParser.getError());
                bundle.putString(MESSAGE_KEY, this.getString(R.string.connectionError));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Update screen result: OK carries on to the clock step with the typed fields kept, and
        // any other result closes the whole task.
        if (requestCode == 50) {
            if (resultCode == RESULT_OK) {
                sessionCheck = true;
                getServerClock();
            } else {
                finishAffinity();
            }
        } else if (requestCode == 20) {
            if (resultCode == RESULT_OK) {
                signIn("1");
            } else if (resultCode == RESULT_CANCELED) {
                if (mConstraintLayout.getVisibility() == View.INVISIBLE) {
                    mConstraintLayout.setVisibility(View.VISIBLE);
                }
                hideLoadingUI();
            }
        } else if (requestCode == 10 && resultCode == RESULT_OK) {
            // Keeps the typed email and password for the new try, as -57 does.
            sessionCheck = true;
            showLoadingUI();
            getServerClock();
        }
    }

    /** Compares dotted versions part by part, numeric parts as numbers, so 1.0.10 sorts after 1.0.9. */
    public static int compareVersions(String first, String second) {
        String[] a = first.split("\\."), b = second.split("\\.");
        for (int i = 0; i < a.length && i < b.length; i++) {
            int diff = a[i].matches("\\d+") && b[i].matches("\\d+")
                    ? Long.compare(Long.parseLong(a[i]), Long.parseLong(b[i])) : a[i].compareTo(b[i]);
            if (diff != 0) {
                return diff;
            }
        }
        // When all shared parts match, the version with more parts is greater, so "2.1.0" sorts
        // after "2.1" (3 - 2 = 1). Only the sign of the result matters.
        return a.length - b.length;
    }

}
