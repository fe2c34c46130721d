/*
 * Shows a message from the intent extras and reports the user's choice back as an activity result.
 * The "home" or "player" flag with "retry" shows an exit button that returns RESULT_CANCELED and
 * labels OK as sign in or try again. Those flags without "retry" label OK as log out. OK returns
 * RESULT_OK in the home, player and search cases; otherwise it just finishes. With no extras,
 * every flag stays false and the text is empty.
 */
package org.landeren.tvusb.Activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import org.landeren.tvusb.R;

public class MessageActivity extends Activity {
    private TextView textView;
    private Button okButton, exitButton;
    private boolean isHome, isPlayer, isRetry, isSearch, isSignIn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before setContentView, which is why it comes even before super.onCreate.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        String message = "";
        this.setContentView(R.layout.activity_message);
        Bundle bundle = this.getIntent().getExtras();
        textView = findViewById(R.id.alertText);
        okButton = findViewById(R.id.okButton);
        exitButton = findViewById(R.id.exitButton);
        if (bundle != null) {
            message = bundle.getString(MainActivity.MESSAGE_KEY);
            isHome = bundle.getBoolean("home", false);
            isRetry = bundle.getBoolean("retry", false);
            isSearch = bundle.getBoolean("search", false);
            isPlayer = bundle.getBoolean("player", false);
            isSignIn = bundle.getBoolean("signin", false);
        }
        // Without these flags, the exit button stays as the layout defines it and OK keeps its
        // layout text.
        if (isHome || isPlayer) {
            if (isRetry) {
                exitButton.setVisibility(View.VISIBLE);
                if(isPlayer) {
                    exitButton.setText(this.getString(R.string.exitButton));
                }
                exitButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v){
                        // MainActivity treats this as cancel for request 20 and does nothing for
                        // request 10.
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });

                if(isSignIn){
                    okButton.setText(this.getString(R.string.signIn));
                }else {
                    okButton.setText(this.getString(R.string.tryAgain));
                }
            } else {
                okButton.setText(this.getString(R.string.logOut));
            }
        }
        // Both retry branches return RESULT_OK, so the caller cannot tell try again from log out
        // by the result code alone.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isHome || isPlayer) {
                    if (isRetry) {
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        setResult(RESULT_OK);
                        finish();
                    }
                } else if (isSearch) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    finish();
                }
            }
        });

        // Keeps a tap outside from dismissing the dialog without a result, so the caller always
        // gets a button choice or a back press.
        this.setFinishOnTouchOutside(false);
        textView.setText(message);
    }
}
