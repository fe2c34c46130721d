/*
 * Shows the user's current plan and expiry from the arguments, the account credit, and up to four
 * sale plans as image tiles. View creation starts two Connector requests, GetSalePlans tagged
 * SUBSCRIBE_KEY and GetUserCredit tagged BALANCE_KEY, and both replies come back to
 * onConnectorReturn(result, type), which routes on the tag. A single JSONParser is shared, so it
 * is reset before each new request and before each reply is unpacked. Plan tiles respond to focus
 * and clicks only after the plan list has been unpacked. A click compares the plan's price with
 * the loaded balance and opens either a message screen or BuyPlanActivity.
 */
package org.landeren.tvusb.fragments;

import android.app.Fragment;
import android.content.Intent;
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

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.landeren.tvusb.Activities.BuyPlanActivity;
import org.landeren.tvusb.Activities.MainActivity;
import org.landeren.tvusb.Activities.MessageActivity;
import org.landeren.tvusb.R;
import org.landeren.tvusb.interfaces.InterfaceHomeFrag;
import org.landeren.tvusb.interfaces.TaskListener;
import org.landeren.tvusb.network.Connector;
import org.landeren.tvusb.network.JSONParser;

public class PlanFragment extends Fragment implements TaskListener, View.OnFocusChangeListener, View.OnClickListener{

    /**
     * Passed as the second argument to execute and received back as type, so onConnectorReturn can
     * tell which reply arrived.
     */
    private final String BALANCE_KEY = "balance";
    private final String SUBSCRIBE_KEY = "subscribe";

    private InterfaceHomeFrag mListener;

    private String mToken, mCurrentPlan, mExpireDate;
    private String mDomain;
    private TextView mBalanceText;
    private TextView mCurrenPlanText;
    private TextView mExpireDateText;
    private Button mAddBalanceButton;
    /**
     * Each is non-null only while its request runs; the reply handler clears it, and onDestroy
     * cancels any still running.
     */
    private Connector mPlanConnector, mBalanceConnector;
    private JSONParser mJsonParser;
    /**
     * Stays 0 until a credit reply parses, and is set back to 0 on failure, so a plan with any
     * positive price then goes to the message screen.
     */
    private long mBalance = 0;



    /**
     * Filled by unpackPlans; tile i corresponds to plans.get(i).
     */
    private ArrayList<PlanData> plans;
    private ImageView[] planImage;

    public PlanFragment() {
        plans = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_plan, container, false);

        Bundle bundle = getArguments();
        if (bundle != null){
            // Domain and token come from a nested bundle, while plan name and expiry are read from
            // the outer one; all default to "".
            Bundle tmpBundle = bundle.getBundle(MainActivity.APP_BUNDLE_KEY);
            mCurrentPlan = bundle.getString("plan_name","");
            mExpireDate = bundle.getString("plan expires","");
            if (tmpBundle != null){
                mDomain = tmpBundle.getString(MainActivity.DOMAIN_KEY, "");
                mToken = tmpBundle.getString(MainActivity.ACCESS_TOKEN_KEY, "");
            }
        }

        mBalanceText = (TextView) v.findViewById(R.id.balanceText);
        mExpireDateText = (TextView) v.findViewById(R.id.expireText);

        mListener = (InterfaceHomeFrag) getActivity();

        mCurrenPlanText = (TextView) v.findViewById(R.id.currentPlanText);

        // Plan and expiry lines are filled only when a plan name was passed in.
        if (mCurrentPlan != null && !mCurrentPlan.equals("")) {
            mCurrenPlanText.setText(getString(R.string.currentPlan).concat(mCurrentPlan));
            mExpireDateText.setText(getString(R.string.planExpireTitle).concat(mExpireDate));
        }

        mAddBalanceButton = (Button) v.findViewById(R.id.addBalanceButton);
        mAddBalanceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.startEvent(17);
            }
        });
        // Stays disabled until a credit reply arrives, whether or not that reply succeeded.
        mAddBalanceButton.setEnabled(false);

        planImage = new ImageView[4];
        planImage[0] = (ImageView) v.findViewById(R.id.planImage1);
        planImage[1] = (ImageView) v.findViewById(R.id.planImage2);
        planImage[2] = (ImageView) v.findViewById(R.id.planImage3);
        planImage[3] = (ImageView) v.findViewById(R.id.planImage4);

        mJsonParser = new JSONParser();
        mPlanConnector = new Connector(this);

        mJsonParser.addPair("MethodName", "GetSalePlans");
        mJsonParser.addPair("DomainGID", mDomain);

        // The plan request's JSON is built here, before getAccountBalance resets the shared parser
        // for the credit request.
        mPlanConnector.execute(mJsonParser.getJSON(),SUBSCRIBE_KEY);

        planImage[0].requestFocus();

        getAccountBalance();

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancelling and clearing both connectors keeps replies from reaching a destroyed
        // fragment's views and listener.
        if (mPlanConnector != null) {
            mPlanConnector.cancel(true);
            mPlanConnector = null;
        }

        if (mBalanceConnector != null) {
            mBalanceConnector.cancel(true);
            mBalanceConnector = null;
        }

        mListener = null;
    }

    @Override
    public void onConnectorReturn(String result) {

    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            v.setZ(10f);

            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_in_tv);
            v.startAnimation(anim);

            // makes the view in it's end state of animation
            anim.setFillAfter(true);

            mListener.checkView();

        } else {

            v.setZ(1f);

            // animation out
            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_out_tv);
            v.startAnimation(anim);

            // makes the view on it's resting state
            anim.setFillAfter(true);
        }
    }

    /**
     * The tag is parsed as a tile index from 0 to 3; a null bitmap is ignored.
     */
    public void addImageToContent(Bitmap bitmap, String tag){
        if (bitmap != null) {
            planImage[Integer.parseInt(tag)].setImageBitmap(bitmap);
        }
    }

    @Override
    public void onConnectorReturn(String result, String type) {
        // Clears the pairs left by the last request before this reply is unpacked.
        mJsonParser.reset();

        if (type.equals(SUBSCRIBE_KEY)){
            mPlanConnector = null;
            if (mJsonParser.unpackPlans(result, plans)){
                // Sets up min(plans.size(), 4) tiles: with six plans only the first four appear,
                // and with two the last two tiles stay unbound.
                for (int i = 0; i< plans.size() & i<4; i++){
                    planImage[i].setOnFocusChangeListener(this);
                    planImage[i].setOnClickListener(this);
                    planImage[i].setTag(i);
                    // Picasso loads each plan image from its path asynchronously into its tile.
                    Picasso.with(getActivity()).load(plans.get(i).path).into(planImage[i]);
                }
            }
        } else if (type.equals(BALANCE_KEY)){
            mBalanceConnector = null;
            mAddBalanceButton.setEnabled(true);
            if (mJsonParser.unpack(result, 7)){ // success
                // The returned value must be a plain integer string; Long.parseLong throws
                // NumberFormatException otherwise.
                mBalance = Long.parseLong(mJsonParser.getValue());
                mBalanceText.setText(prepareBalanceText(mBalance));
            } else {
                mBalanceText.setText(getString(R.string.balanceTitle)
                        .concat(getString(R.string.notAvailable)));
                mBalance = 0;
            }
        }

        // Checked after either kind of reply.
        if (mJsonParser.getError().equals("-32")) // needs sign in
            mListener.startEvent(18);
    }

    private String prepareBalanceText(Long balance) {
        return getString(R.string.balanceTitle).concat(String.valueOf(balance));
    }

    @Override
    public void onClick(View v) {

        // The tile tag is the index into plans set in onConnectorReturn.
        int planID = (int) v.getTag();
        // Example: with a balance of 500 and a price of 800, the user sees the
        // insufficient-balance message; with a price of 400, BuyPlanActivity opens.
        long planBalance = Long.parseLong(plans.get(planID).price);

        if (mBalance < planBalance){
            // towards message activity
            Intent intent = new Intent(getActivity(), MessageActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString(MainActivity.MESSAGE_KEY, getString(R.string.insufficientBalance));
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtras(bundle);
            startActivity(intent);
        } else {
            // towards buy plan activity
            Intent intent = new Intent(getActivity(), BuyPlanActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString(MainActivity.ACCESS_TOKEN_KEY, mToken);
            bundle.putString("planID", plans.get(planID).id);

            intent.putExtras(bundle);

            // Started from the activity, so the result is delivered to the activity and not to
            // this fragment.
            getActivity().startActivityForResult(intent, 80);
        }
    }

    /**
     * Cancels any running credit request, shows a placeholder, and sends a new GetUserCredit
     * request; it is public so the balance can be refreshed from outside.
     */
    public void getAccountBalance() {

        if (mBalanceConnector != null) {
            mBalanceConnector.cancel(true);
            mBalanceConnector = null;
        }

        mBalanceText.setText(getString(R.string.balanceTitle).concat("  ...  "));

        mJsonParser.reset();

        mBalanceConnector = new Connector(this);

        mJsonParser.addPair("MethodName", "GetUserCredit");
        mJsonParser.addPair("TokenID", mToken);
        mBalanceConnector.execute(mJsonParser.getJSON(), BALANCE_KEY);
    }

    /**
     * Holds one sale plan as unpackPlans fills it; every field starts as "", and price must hold
     * an integer string for onClick.
     */
    public static class PlanData{
        public String path;
        public String price;
        public String duration;
        public String id;

        public PlanData(){
            path = "";
            price = "";
            duration = "";
            id = "";
        }
    }
}
