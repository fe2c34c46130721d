/*
 * Asks the user to confirm buying a sale plan, sends a BuySalePlan request and shows the outcome
 * in the same dialog. The access token and plan id come from the launching intent. Yes starts the
 * request through a Connector that reports back to onConnectorReturn, and No closes with
 * RESULT_CANCELED. The flags isDone and end record a final outcome, after which any click closes
 * with RESULT_OK. sendingData and mConnector let Back cancel a pending request and show a
 * cancellation message instead of closing.
 */
package org.landeren.tvusb.Activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.landeren.tvusb.R;
import org.landeren.tvusb.interfaces.TaskListener;
import org.landeren.tvusb.network.Connector;
import org.landeren.tvusb.network.JSONParser;

public class BuyPlanActivity extends Activity implements OnClickListener, TaskListener {
    private JSONParser mJSONParser;
    private Connector mConnector;
    private String mAccessToken = "";
    private String mPlanId = "";
    private String mMessage = "";
    private TextView mMessageTextView;
    private Button mYesButton;
    private Button mNoButton;
    private ProgressBar mProgressBar;
    /**
     * Set when the server accepts the purchase.
     */
    private boolean isDone = false;
    /**
     * Set when the server answers -41 (subscription already active), so the dialog ends instead of
     * offering a retry.
     */
    private boolean end = false;
    /**
     * True from prepareSendUI until prepareResultUI, and decides whether Back cancels a request or
     * closes the screen.
     */
    private boolean sendingData = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires window features to be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_plan);
        setFinishOnTouchOutside(false);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Without extras both values stay empty strings, and the request is still sent with
            // them.
            mAccessToken = extras.getString(MainActivity.ACCESS_TOKEN_KEY, "");
            mPlanId = extras.getString("planID", "");
        }
        mJSONParser = new JSONParser();

        mYesButton = (Button) findViewById(R.id.planAcceptButton);
        // The tags let the shared onClick tell the two buttons apart.
        mYesButton.setTag("yes");
        mYesButton.setOnClickListener(this);
        mNoButton = (Button) findViewById(R.id.planRejectButton);
        mNoButton.setTag("no");
        mNoButton.setOnClickListener(this);

        mMessageTextView = (TextView) findViewById(R.id.planText);
        mProgressBar = (ProgressBar) findViewById(R.id.planProgressBar);
    }

    @Override
    public void onClick(View v) {
        // After a final outcome only the Yes button is visible, relabelled as done, and clicking
        // it closes the dialog.
        if (isDone || end) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        if (v.getTag().equals("no")) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        prepareSendUI();
        mConnector = new Connector(this);
        // The same parser is reused for every attempt, so it is reset before each request is
        // built.
        mJSONParser.reset();
        mJSONParser.addPair("MethodName", "BuySalePlan");
        mJSONParser.addPair("TokenID", mAccessToken);
        mJSONParser.addPair("SalePlanID", mPlanId);
        mConnector.execute(mJSONParser.getJSON());
    }

    @Override
    public void onConnectorReturn(String response) {
        mConnector = null;
        // On failure the error code picks the message, for example "-28" shows insufficientBalance
        // and any code not listed shows planBuyError; only "-41" also sets end.
        if (mJSONParser.unpack(response, 3))
            isDone = true;
        else if (mJSONParser.getError().equals("-28"))
            mMessage = getString(R.string.insufficientBalance);
        else if (mJSONParser.getError().equals("-16")) {
            mMessage = getString(R.string.chargeError);
        } else if (mJSONParser.getError().equals("-41")) {
            mMessage = getString(R.string.subscribeIsActive);
            end = true;
        } else
            mMessage = getString(R.string.planBuyError);
        prepareResultUI();
    }

    @Override
    public void onConnectorReturn(String response, String tag) {

    }

    private void prepareSendUI() {
        sendingData = true;
        mNoButton.setEnabled(false);
        mYesButton.setEnabled(false);
        // Focus goes to Yes so that its key listener receives the remote's keys while both buttons
        // are disabled.
        mYesButton.requestFocus();
        // While sending, consume every key except Back
        mYesButton.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return keyCode != KeyEvent.KEYCODE_BACK;
            }
        });
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void prepareResultUI() {
        sendingData = false;
        mProgressBar.setVisibility(View.INVISIBLE);
        mNoButton.setEnabled(true);
        mYesButton.setEnabled(true);
        // Removing the listener lets keys move focus again.
        mYesButton.setOnKeyListener(null);
        if (isDone) {
            mNoButton.setVisibility(View.INVISIBLE);
            mYesButton.setText(getString(R.string.done_button));
            mMessageTextView.setText(getString(R.string.planBought));
        } else if (end) {
            mNoButton.setVisibility(View.INVISIBLE);
            mYesButton.setText(getString(R.string.done_button));
            mMessageTextView.setText(mMessage);
        } else
            mMessageTextView.setText(mMessage);
        // Clearing the message keeps it from appearing again after a later result.
        mMessage = "";
    }

    @Override
    public void onBackPressed() {
        // A null mConnector means no request is pending.
        if (mConnector != null) {
            mConnector.cancel(true);
            mConnector = null;
        }
        // During a request, Back restores the buttons and shows chargingCancelled, so the user can
        // try again; otherwise Back closes the screen as usual.
        if (sendingData) {
            mMessage = getString(R.string.chargingCancelled);
            prepareResultUI();
        } else
            super.onBackPressed();
    }
}
