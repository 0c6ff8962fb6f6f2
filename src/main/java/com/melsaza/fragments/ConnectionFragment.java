/*
 * Shows VPN connection progress and traffic for a hosting ConnectActivity, moving from a
 * connecting view to a connected view with a running session timer. The host pushes updates in.
 * connectionState maps the tunnel's current state string to a percentage on a circular gauge, and
 * receiveTraffic writes speed and volume strings into text views; both post their work to the UI
 * thread. The cancel and disconnect buttons call straight back into ConnectActivity. View fields
 * are bound in onCreateView and the preference manager is built in onCreate, so the update methods
 * rely on both having run first.
 */
package com.melsaza.fragments;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.app.quick_zone_vpn.R;
import com.github.lzyzsd.circleprogress.CircleProgress;
import com.melsaza.NewDashboard.ConnectActivity;
import com.melsaza.utilities.PrefManager;

import de.blinkt.openvpn.core.VpnStatus;

import opt.log.OmLogger;

public class ConnectionFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onAttach and cleared in onDetach, so it is non-null only while the fragment is
     * attached.
     */
    private OnFragmentInteractionListener mListener;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    /**
     * Created in onCreate and read by connectionState to decide whether an update applies at all.
     */
    public PrefManager prefManager;
    private View notConnectedLayout;
    private View connectedLayout;
    private View connectingLayout;

    private Button quickConnect;
    private Button cancelConnection;
    private Button disConnectConnection;

    private TextView connectingText;
    private TextView serverNameText;

    private TextView downloadSpeedText;
    private TextView uploadSpeedText;
    private TextView downloadVolumeText;
    private TextView uploadVolumeText;

    private TextView userId;
    private TextView validityText;
    private TextView textTimeUnit;

    private ImageView btnCancel;
    private ImageView infobtnCancel;
    private ImageView helpbtnCancel;


    private ImageView actionSettings;
    private CircleProgress connectionProgress;
    private Chronometer sessionTimeText;
    private Chronometer connectedTimeMainChorono;

    /**
     * Last value sent to the gauge. It is kept across calls, so a state string that is not
     * recognised leaves it unchanged.
     */
    private int progress = 0;

    public ConnectionFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment ConnectionFragment.
     */
    public static ConnectionFragment newInstance(String param1, String param2) {
        ConnectionFragment fragment = new ConnectionFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        // The framework keeps arguments set here when it recreates the fragment, and onCreate
        // reads them back.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments exist only when the fragment was built through newInstance; with the bare
        // constructor both params stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        // Built from the hosting activity; connectionState reads the saved connection state
        // through it.
        prefManager = new PrefManager(getActivity());


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view  = inflater.inflate(R.layout.fragment_connection, container, false);

        // Fields and listeners are bound before the view is returned, so host calls that arrive
        // later find the views in place.
        setEventListner(view);
        return view;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that lacks the listener fails at attach time with a RuntimeException, rather than
        // later.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View view) {

        // Views are matched by identity against the bound buttons. The host must be a
        // ConnectActivity because getActivity is cast to it. Disconnect passes false to the host's
        // method.
        if(view == cancelConnection){

            ((ConnectActivity) getActivity()).cancelConnection();

        }else if(view == disConnectConnection){

            ((ConnectActivity) getActivity()).disconenctConnection(false);
        }
    }

    /**
     * Looks up every view the fragment updates and styles the progress gauge. It runs on each view
     * creation, so a recreated view rebinds all these fields.
     */
    private void setEventListner(View view){

        notConnectedLayout = view.findViewById(R.id.not_connected_layout);
        connectingLayout = view.findViewById(R.id.connecting_layout);
        connectedLayout = view.findViewById(R.id.connected_layout);

        cancelConnection = view.findViewById(R.id.cancel_connection);
        disConnectConnection = view.findViewById(R.id.disconnect_connection);
        connectingText = view.findViewById(R.id.connecting_text);

        downloadVolumeText = view.findViewById(R.id.download_volume_text);
        uploadVolumeText = view.findViewById(R.id.upload_volume_text);
        downloadSpeedText = view.findViewById(R.id.download_speed_text);
        uploadSpeedText = view.findViewById(R.id.upload_speed_text);

        sessionTimeText = view.findViewById(R.id.session_time_text);

        connectionProgress = view.findViewById(R.id.connection_progress);
        connectionProgress.setFinishedColor(getResources().getColor(R.color.madeena_text_color));
        connectionProgress.setUnfinishedColor(getResources().getColor(R.color.expiry_view_text));

        connectionProgress.setPrefixText( "Connection ");
        connectionProgress.setTextColor(getResources().getColor(R.color.white));

        serverNameText = view.findViewById(R.id.server_name_text);
        // A TextView runs a marquee only while it is selected, so this lets a long server name
        // scroll if the layout sets marquee ellipsizing.
        serverNameText.setSelected(true);

        // Both buttons share onClick, which tells them apart by reference.
        cancelConnection.setOnClickListener(this);
        disConnectConnection.setOnClickListener(this);

    }

    /**
     * Updates run only when the saved state is CONNECTED or CONNECTING; in any other state the
     * call does nothing. The status argument is only logged, and the gauge follows
     * VpnStatus.currentState instead.
     */
    public void connectionState(final VpnStatus.ConnectionStatus status) {

        if (prefManager.getConnectionState() == ConnectActivity.VPN_CONNECTION_STATE.CONNECTED || prefManager.getConnectionState() == ConnectActivity.VPN_CONNECTION_STATE.CONNECTING) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {


                    OmLogger.logger.info("CheckStatus", "Status ===" + String.valueOf(status));
                    OmLogger.logger.info("CheckStatus", "vpn current state ===" + String.valueOf(VpnStatus.currentState));


                    // Each recognised state adds 15, from CONNECTING at 0 up to ADD_ROUTES at 90,
                    // and CONNECTED gives 100. For example, AUTH gives 45. RECONNECTING and any
                    // unlisted state keep the previous progress, so the gauge holds still.
                    if (VpnStatus.currentState.equalsIgnoreCase("CONNECTING")) {
                        progress = 0;
                    } else if (VpnStatus.currentState.equalsIgnoreCase("TCP_CONNECT")) {
                        progress = 15;
                    } else if (VpnStatus.currentState.equalsIgnoreCase("WAIT")) {
                        progress = 30;
                    } else if (VpnStatus.currentState.equalsIgnoreCase("AUTH")) {
                        progress = 45;
                    } else if (VpnStatus.currentState.equalsIgnoreCase("GET_CONFIG")) {
                        progress = 60;
                    } else if (VpnStatus.currentState.equalsIgnoreCase("ASSIGN_IP")) {
                        progress = 75;
                    } else if (VpnStatus.currentState.equalsIgnoreCase("ADD_ROUTES")) {
                        progress = 90;
                    } else if (VpnStatus.currentState.equalsIgnoreCase("CONNECTED")) {
                        progress = 100;
                    } else if (VpnStatus.currentState.equalsIgnoreCase("RECONNECTING")) {

                    }

                    // A value of 100 is never drawn here; CONNECTED goes to connected below
                    // instead. Below 100, Honeycomb and later animate the gauge from its current
                    // value to the target over 700 ms with deceleration, and older devices set it
                    // directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && progress != 100) {
                        ObjectAnimator animator = ObjectAnimator.ofInt(connectionProgress, "progress", progress);
                        animator.setDuration(700);
                        animator.setInterpolator(new DecelerateInterpolator());
                        animator.start();
                    } else if (progress != 100) {
                        connectionProgress.setProgress(progress);
                    }

                    if (connectingText != null) {
                        // The label shows the raw state string, so AUTH reads "Acme Link AUTH...".
                        connectingText.setText("Acme Link " + VpnStatus.currentState + "...");
                    }

                    OmLogger.logger.info("ConnectActivity", "Vpn status===" + VpnStatus.currentState);
                    // Matched without regard to case, like the mapping above. Each update that
                    // reports CONNECTED calls connected, which sets the session timer base again.
                    if (VpnStatus.currentState.equalsIgnoreCase("CONNECTED")) {
                        OmLogger.logger.info("ConnectActivity", "Changing to connected from status");
                        connected();
                    }


                }
            });
        }


    }


    /**
     * This swaps the connecting layout for the connected one and starts the session timer at zero. It
     * touches views without null checks, so it needs onCreateView to have run.
     */
    public void connected() {

        connectingLayout.setVisibility(View.GONE);
        connectedLayout.setVisibility(View.VISIBLE);

        sessionTimeText.setBase(SystemClock.elapsedRealtime());
        sessionTimeText.start();

    }


    public void showConnectingLayout(){

    }

    public void showconnectedLayout(){

    }

    /**
     * Values are applied on the UI thread: the speeds, then the in and out volumes. A null value
     * leaves that field's previous text in place.
     */
    public void receiveTraffic(final String inSpeed, final String outSpeed, final String in, final String out) {
        // Posting to the UI thread lets the host call this from a background thread; when called
        // on the UI thread, the runnable executes at once.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if(downloadSpeedText != null && inSpeed != null){
                    downloadSpeedText.setText(inSpeed);
                }

                if(uploadSpeedText != null && outSpeed != null){
                    uploadSpeedText.setText(outSpeed);
                }

                if(downloadVolumeText != null && in != null){
                    downloadVolumeText.setText(in);
                }

                if(uploadVolumeText != null && out != null){
                    uploadVolumeText.setText(out);
                }

            }


        });

    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * onClick in this class calls ConnectActivity methods directly rather than these.
         */
        void conenctionFragmentCancelConnection();

        void conenctionFragmentDisconnectConnection();
    }

}
