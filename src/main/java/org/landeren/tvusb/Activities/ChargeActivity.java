/*
 * Lets the user type a charge code and redeem it by sending a Charge request with the access token
 * from the launching intent. Redeem builds the request and starts a Connector, which reports back
 * to onConnectorReturn. On success a toast is shown and the screen closes. On failure the error
 * code is mapped to a message, and the user can correct the code and try again. sendingData and
 * mConnector let Back cancel a pending request instead of leaving the screen.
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
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import org.landeren.tvusb.R;
import org.landeren.tvusb.interfaces.TaskListener;
import org.landeren.tvusb.network.Connector;
import org.landeren.tvusb.network.JSONParser;

public class ChargeActivity extends Activity implements OnClickListener, TaskListener {

    private JSONParser mJSONParser;
    private Connector mConnector;
    private String mAccessToken = "";
    private String mMessage = "";
    /**
     * True between prepareSendUI and prepareResultUI, and tells onBackPressed whether a request is
     * in progress.
     */
    private boolean sendingData = false;
    private Button mRedeemButton;
    private Button mExitButton;
    private EditText mChargeText;
    private TextView mResultMessage;
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charge);

        // Touching outside does not close the screen, so Exit or Back is needed to leave.
        setFinishOnTouchOutside(false);
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            mAccessToken = extras.getString(MainActivity.ACCESS_TOKEN_KEY, "");
        }

        mJSONParser = new JSONParser();

        mResultMessage = (TextView) findViewById(R.id.planText);
        mChargeText = (EditText) findViewById(R.id.chargeCodeText);
        mProgressBar = (ProgressBar) findViewById(R.id.chargeProgressBar);

        mExitButton = (Button) findViewById(R.id.chargeExitButton);
        // Exit closes the screen without setting a result.
        mExitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mRedeemButton = (Button) findViewById(R.id.chargeButton);
        mRedeemButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String chargeCode = mChargeText.getText().toString();
        // An empty code sends nothing and shows no message.
        if(!chargeCode.equals("")) {
            prepareSendUI();
            mJSONParser.reset();
            mJSONParser.addPair("MethodName", "Charge");
            mJSONParser.addPair("TokenID", mAccessToken);
            mJSONParser.addPair("Code", chargeCode);
            mConnector = new Connector(this);
            mConnector.execute(mJSONParser.getJSON());
        }
    }

    private void prepareSendUI() {
        sendingData = true;
        mProgressBar.setVisibility(View.VISIBLE);
        // The previous result is hidden while the new request runs.
        mResultMessage.setVisibility(View.GONE);
        // Exit is disabled during the request, which leaves Back as the way to cancel.
        mExitButton.setEnabled(false);
        mRedeemButton.requestFocus();
        // While sending, consume every key except Back
        mRedeemButton.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return keyCode != KeyEvent.KEYCODE_BACK;
            }
        });
    }

    private void prepareResultUI() {
        sendingData = false;
        mProgressBar.setVisibility(View.INVISIBLE);
        mResultMessage.setVisibility(View.VISIBLE);
        mResultMessage.setText(mMessage);
        mExitButton.setEnabled(true);
        // Focus moves to Exit once a result is shown.
        mExitButton.requestFocus();
        mRedeemButton.setOnKeyListener(null);
        mMessage = "";
    }

    @Override
    public void onConnectorReturn(String response) {
        // The error codes "-27" and "-3" both show chargeCodeWrong; every other failure shows the
        // generic chargeError.
        if (!mJSONParser.unpack(response, 7)) {
            if (mJSONParser.getError().equals("-27") || mJSONParser.getError().equals("-3"))
                mMessage = getString(R.string.chargeCodeWrong);
            else
                mMessage = getString(R.string.chargeError);
        } else {
            // On success the toast is shown and the screen finishes without setting a result.
            Toast.makeText(this, getString(R.string.chargeDone), Toast.LENGTH_SHORT).show();
            finish();
        }
        prepareResultUI();
        mConnector = null;
    }

    @Override
    public void onConnectorReturn(String response, String tag) {

    }

    @Override
    public void onBackPressed() {
        // Cancelling and dropping the connector marks that no request is pending.
        if (mConnector != null) {
            mConnector.cancel(true);
            mConnector = null;
        }
        // During a request, Back shows chargingCancelled and enables Exit again; otherwise it
        // closes the screen.
        if(sendingData) {
            mMessage = getString(R.string.chargingCancelled);
            prepareResultUI();
        } else
            super.onBackPressed();
    }
}
