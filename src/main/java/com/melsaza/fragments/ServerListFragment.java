/*
 * Shows the provisioned servers both as a spinner and as a RecyclerView, and starts or stops the
 * VPN from either one. Server data comes from Information.fetchServerConfig into
 * serversDetailList. setRecyclerView turns that list into the spinner's name array, with a
 * placeholder at index 0, and into the row adapter. A connect request first clears the current
 * session through disconnectConnection. After a short delay, startConnection runs executeTask on
 * an AsyncTask, which may start a local TcpProxy tunnel, then builds a client config, saves it as
 * a VpnProfile and launches LaunchVPN. Connection state and the chosen server name live in
 * PrefManager, while clickedPos and activity.isDisconnected decide which row buttons respond; the
 * hosting ConnectActivity, which must also implement StatusManager, receives status text and UI
 * updates.
 */
package com.melsaza.fragments;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.app.quick_zone_vpn.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.melsaza.Configuration.ClientConfig;
import com.melsaza.NewDashboard.ConnectActivity;
import com.melsaza.Provisioning.Information;
import com.melsaza.Provisioning.ServerConfig;
import com.melsaza.Provisioning.ServerDetails;
import com.melsaza.Tunnel.Config;
import com.melsaza.Tunnel.Constants;
import com.melsaza.Tunnel.LaunchVPN;
import com.melsaza.utilities.CredentialCheck;
import com.melsaza.utilities.MessageConstatns;
import com.melsaza.utilities.PrefManager;
import com.melsaza.utilities.StatusManager;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import opt.log.OmLogger;

import melsaza_vpn.hu.blint.ssldroid.TcpProxy;

/**
 * The host must be a ConnectActivity that also implements StatusManager, because onAttach and
 * onCreate cast it to both types; the fragment is also its own swipe-to-refresh listener.
 */
public class ServerListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {


    private String TAG = ServerListFragment.class.getSimpleName();
    /**
     * The host activity, cast once in onCreate; its isDisconnected flag is read and written by the
     * row click handlers and by DisconnectConnection to decide when connect clicks are accepted.
     */
    ConnectActivity activity;
    public FloatingActionButton floating_action_button;
    PrefManager prefManager;
    Spinner mySpinner;


    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView serverListContainer;
    private ServerListAdapterOLD mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    /**
     * Replaced by each setRecyclerView run; spinner position p maps to element p - 1 here because
     * spinner position 0 is the placeholder.
     */
    ArrayList<ServerDetails> serversDetailList = new ArrayList<>();
    /**
     * -1 means no row; disconnectConnection and connectionConnected clear the isSelected flag of
     * the entries at these indexes and reset them, and configureRow compares each row against
     * selectedPosition to choose which images to show.
     */
    public int selectedPosition = -1;
    public int imageType = 0;
    public int connectedPosition = -1;
    public int prevSelectedPosition = -1;
    /**
     * Holds at most one background connect task: createWorkerAsyncTask cancels and replaces an
     * existing one, and disconnectConnection cancels it.
     */
    AsyncTask<Object, Integer, Integer> workerAsyncTask = null;

    private Random randomGenerator;


    Config config = new Config();
    /**
     * Set by mConnection when the OpenVPNService binding completes or drops.
     */
    boolean mBound = false;
    private ImageView connect_button_server_spinner;
    private TextView noServerText;
    /**
     * One entry longer than serversDetailList, with "Select Server" at index 0; MyAdapter reads
     * row text from this array by position.
     */
    public String[] serverNames;
    /**
     * True while a button-triggered refresh is in its 3000 ms window, so repeated taps in that
     * time send no extra provisioning requests.
     */
    private boolean isRefreshList = false;
    StatusManager statusManager;

    /**
     * Index of the row currently showing its disconnect layout, or -1 when none; set by a row
     * connect click and reset 2000 ms after a disconnect.
     */
    int clickedPos = -1;

    /**
     * Redraws every row on each local "VPN_STAT" broadcast, so connection styling follows the
     * state stored in PrefManager.
     */
    public BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, final Intent intent) {
            mAdapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onStart() {
        super.onStart();

        // Registered here and unregistered in onStop, so broadcasts reach the receiver only while
        // the fragment is started.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver((broadcastReceiver),
                new IntentFilter("VPN_STAT")
        );
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host activity does not implement StatusManager.
        statusManager = (StatusManager) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (ConnectActivity) getActivity();
        // BIND_AUTO_CREATE creates the service if needed; mConnection then fills mService, which
        // stopVPN uses to reach the running VPN.
        Intent intent = new Intent(getContext(), OpenVPNService.class);
        intent.setAction("de.blinkt.openvpn.START_SERVICE");
        getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        prefManager = new PrefManager(getActivity());

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_server_list_fragment, container, false);
    }


    /**
     * Looks up the views and attaches their click handlers; it must run before setRecyclerView,
     * which uses swipeRefreshLayout, serverListContainer and mySpinner.
     */
    private void setEventListner(View view) {

        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        floating_action_button = view.findViewById(R.id.floating_action_button);
        serverListContainer = view.findViewById(R.id.list_view_server_list);

        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setRefreshing(false);

        floating_action_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("onClick", "floating_action_button" + isRefreshList + " activity.isDisconnected :" + activity.isDisconnected);
            }
        });

        mySpinner = view.findViewById(R.id.spinner);
        connect_button_server_spinner = view.findViewById(R.id.connect_button_server_spinner);
        connect_button_server_spinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner connect button is a toggle: NOT_CONNECTED starts a connection, while
                // any other state (CONNECTING or CONNECTED) disconnects.
                if (prefManager.getConnectionState() == ConnectActivity.VPN_CONNECTION_STATE.NOT_CONNECTED) {
                    EstablishConnection();
                    if (((ConnectActivity) getActivity()).data_layout == null)
                        ((ConnectActivity) getActivity()).openDialog();
                } else {
                    DisconnectConnection(getActivity());
                }

            }
        });
        ((ConnectActivity) getActivity()).actionRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRefreshOnClickButoon();
            }
        });
    }

    /**
     * Refreshes only while NOT_CONNECTED and when no refresh window is open; it blocks list clicks
     * and shows the indicator for a fixed 3000 ms whether or not the provisioning reply has
     * arrived, while gotProvisiongResponse rebuilds the list.
     */
    public void onRefreshOnClickButoon() {
        if (prefManager.getConnectionState() == ConnectActivity.VPN_CONNECTION_STATE.NOT_CONNECTED) {
            if (!isRefreshList) {
                isRefreshList = true;
                serverListContainer.setClickable(false);
                swipeRefreshLayout.setRefreshing(true);
                ((ConnectActivity) getActivity()).sendProvisiningRequest();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(false);
                        serverListContainer.setClickable(true);
                        isRefreshList = false;
                    }
                }, 3000);
            }
        }
    }

    /**
     * Sets the empty-list text from the current list, then wires the views before building the
     * lists, because setRecyclerView needs those views.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Intent intent = new Intent(getActivity(), OpenVPNService.class);
        intent.setAction("de.blinkt.openvpn.START_SERVICE");
        getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        noServerText = view.findViewById(R.id.no_server_text);
        if (serversDetailList.size() > 0) {
            noServerText.setVisibility(View.GONE);
        } else {
            noServerText.setVisibility(View.VISIBLE);
        }
        OmLogger.logger.info("ServerList", "On view created");
        setEventListner(view);
        setRecyclerView();
    }

    /**
     * Stops the VPN and the local tunnel before unbinding; mConnection is then set to null so the
     * unbind is not attempted twice.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        OmLogger.logger.info(TAG, "onDestroy: ");
        stopVPN();
        if (tp != null)
            tp.stop();
        if (mConnection != null) {
            getActivity().unbindService(mConnection);
            mConnection = null;
        }
    }


    /**
     * The posted runnable reloads serversDetailList from the stored server config; when this is
     * called on the main thread, runOnUiThread runs it right away, before the name arrays below
     * are built. Example: servers A and B give serverNames ["Select Server", "A", "B"], and
     * spinner position 2 selects serversDetailList index 1.
     */
    public void setRecyclerView() {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ServerConfig serverConfig = Information.fetchServerConfig(getContext());

                if (serverConfig != null) {
                    OmLogger.logger.info("ServerList", "ServerConfig not null");
                    // With networkStatus 1 the list is copied into a new ArrayList; otherwise the
                    // config's own list is used. Either way the ServerDetails objects are shared,
                    // so setSelected calls change the same objects.
                    if (ConnectActivity.networkStatus == 1) {
                        ArrayList<ServerDetails> servers = new ArrayList<>();
                        for (int i = 0; i < serverConfig.servers.size(); i++) {
                            servers.add(serverConfig.servers.get(i));
                        }
                        serversDetailList = servers;
                    } else serversDetailList = serverConfig.servers;

                    OmLogger.logger.info("ServerList", "Server Detail size ==" + serversDetailList.size());

                }

                if (serversDetailList.size() > 0) {
                    noServerText.setVisibility(View.GONE);
                } else {
                    noServerText.setVisibility(View.VISIBLE);
                }

            }
        });

        // first entry is the "Select Server" placeholder
        serverNames = new String[serversDetailList.size() + 1];
        // Kept parallel to serverNames: the adapter gets this list only for its item count, while
        // getCustomView reads text from serverNames by position, so the two must stay the same
        // length.
        List<String> serverNameList = new ArrayList<>();

        serverNames[0] = "Select Server";
        serverNameList.add(0, "Select Server");
        for (int i = 0; i < serversDetailList.size(); i++) {
            ServerDetails server = serversDetailList.get(i);
            serverNameList.add(server.getName());
            serverNames[i + 1] = server.getName();
        }

        MyAdapter serverListadapterNames = new MyAdapter(getActivity(), android.R.layout.simple_spinner_item, serverNameList);

        mySpinner.setAdapter(serverListadapterNames);
        mySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Every selection is saved, including position 0, and setSelection below restores
                // the saved position on rebuild while the list still holds it.
                prefManager.setServerValue(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Restores the saved position only if it still fits the new array. Example: a saved 3 with
        // two servers (length 3) falls back to 0, the placeholder.
        mySpinner.setSelection(prefManager.getServerValue() < serverNames.length ? prefManager.getServerValue() : 0);
        // The adapter holds the same list object as serversDetailList, so the row click handlers
        // that index serversDetailList match the rows shown.
        mAdapter = new ServerListAdapterOLD(getActivity(), serversDetailList);
        mLayoutManager = new LinearLayoutManager(getActivity());
        serverListContainer.setLayoutManager(mLayoutManager);
        serverListContainer.setItemAnimator(new DefaultItemAnimator());
        serverListContainer.setAdapter(mAdapter);
        // Ends any swipe-refresh indicator started by onRefresh, since that path has no timer of
        // its own.
        swipeRefreshLayout.setRefreshing(false);
        ((ConnectActivity) getActivity()).validityText.setText(prefManager.getDeactivationDate());
    }

    /**
     * Provisioning error code "1000" shows "---" instead of the deactivation date;
     * EstablishConnection treats the same code as invalid credentials.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (prefManager.getErrorCodeInProvisioning().equals("1000"))
            ((ConnectActivity) getActivity()).validityText.setText("---");
        else ((ConnectActivity) getActivity()).validityText.setText(prefManager.getDeactivationDate());

    }

    /**
     * Unlike the button path, swipe refresh neither checks the connection state nor uses a timer;
     * the indicator is cleared when setRecyclerView next runs.
     */
    @Override
    public void onRefresh() {
        ((ConnectActivity) getActivity()).sendProvisiningRequest();
    }

    /**
     * Does nothing while the placeholder (position 0) is selected. Otherwise it checks the
     * provisioning error, validity and password, clears the current session, and 300 ms later
     * starts the server at spinner position - 1. When MessageConstatns.TYPE is "1", the last
     * spinner entry (position == size) is started with typeFree true. Example: with 3 servers,
     * position 3 starts index 2 as free, and position 1 starts index 0 as not free.
     */
    public void EstablishConnection() {
        Log.d(TAG, "onClick: Connect" + prefManager.getDeactivationDate());
        if (mySpinner.getSelectedItemPosition() > 0) {
            if (prefManager.getErrorCodeInProvisioning().equals("1000")) {
                ((ConnectActivity) getActivity()).validityText.setText("---");
                Toast.makeText(getActivity(), "Invalid Credential", Toast.LENGTH_LONG).show();
            } else {

                if (!prefManager.isValidityExpired() && !prefManager.isPasswordInvalid()) {
                    prefManager.setServerValue(mySpinner.getSelectedItemPosition());

                    // The drawable is resolved by name at runtime; the button then shows the
                    // disconnect image while connecting.
                    int resourceId =
                            getResources().getIdentifier("@drawable/disconnectedbtn", null, getActivity().getPackageName());
                    Drawable res = getResources().getDrawable(resourceId);
                    connect_button_server_spinner.setImageDrawable(res);
                    // Resets selection, sets the state to NOT_CONNECTED, and stops any VPN and
                    // tunnel before the new connection starts.
                    disconnectConnection(false);
                    ((ConnectActivity) getActivity()).disConencted(false);
                    // The spinner position is read again when the delayed start runs, so a
                    // selection change within these 300 ms changes which server is used.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "onClick: ConnectRun : " + mySpinner.getSelectedItemPosition());

                            if (MessageConstatns.TYPE.equals("1")) {
                                if (mySpinner.getSelectedItemPosition() == serversDetailList.size())
                                    startConnection(serversDetailList.get(mySpinner.getSelectedItemPosition() - 1), true);
                                else
                                    startConnection(serversDetailList.get(mySpinner.getSelectedItemPosition() - 1), false);
                            } else {
                                startConnection(serversDetailList.get(mySpinner.getSelectedItemPosition() - 1), false);
                            }
                            ((ConnectActivity) getActivity()).data_layout.setVisibility(View.VISIBLE);
                        }
                    }, 300);
                    // Clearing isDisconnected fades the connect layouts of rows that are not
                    // active and makes their connect clicks ignored while clickedPos is set.
                    activity.isDisconnected = false;
                } else {
                    if (prefManager.isValidityExpired()) {
                        Toast.makeText(getActivity(), "Your validity expired", Toast.LENGTH_LONG).show();
                    } else if (prefManager.isPasswordInvalid()) {
                        Toast.makeText(getActivity(), "Password has changed,please logout and login again with changed password", Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(getActivity(), "Reattempt exceeded specified number", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * The context must be a ConnectActivity. The refresh action is re-enabled and the session
     * stopped at once, but isDisconnected, the status text, the data layout and clickedPos change
     * only 2000 ms later, so rows stay gated during that window.
     */
    public void DisconnectConnection(Context context) {
        activity.isDisconnected = false;

        final ConnectActivity fa = context instanceof ConnectActivity ? (ConnectActivity) context : null;
        fa.actionRefresh.setClickable(true);
        fa.actionRefresh.setAlpha(1.0f);
        disconnectConnection(false);
        ((ConnectActivity) getActivity()).disConencted(false);
        int resId = getResources().getIdentifier("@drawable/connectbtn", null, getActivity().getPackageName());
        Drawable res = getResources().getDrawable(resId);
        connect_button_server_spinner.setImageDrawable(res);
        statusManager.onStatusChanged("Disconnecting...");

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.isDisconnected = true;
                statusManager.onStatusChanged("You are not connected to any server");
                activity.data_layout.setVisibility(View.GONE);
                clickedPos = -1;
            }
        }, 2000);
    }


    /**
     * Spinner adapter whose closed view and drop-down rows are both built by getCustomView from
     * serverNames; the list given to the superclass only sets the count.
     */
    public class MyAdapter extends ArrayAdapter {
        public MyAdapter(Context context, int textViewResourceId, List objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
            return getCustomView(position, cnvtView, prnt);
        }

        @Override
        public View getView(int pos, View cnvtView, ViewGroup prnt) {
            return getCustomView(pos, cnvtView, prnt);
        }

        /**
         * Inflates a new row on every call and does not reuse convertView. The logo is chosen by
         * substrings of the lowercased name, with "eti" checked before "du" and "wifi" picking the
         * variant icon; the placeholder at position 0 hides the image and uses larger black text.
         */
        public View getCustomView(int position, View convertView, ViewGroup parent) {
            final View spinnerRow = getLayoutInflater().inflate(R.layout.custom_spinner_item, parent, false);
            TextView spinnername = spinnerRow.findViewById(R.id.spinner_text);
            spinnername.setText(serverNames[position]);
            spinnername.setTextColor(Color.rgb(75, 180, 225));
            ImageView spinnerimage = spinnerRow.findViewById(R.id.spinner_img);
            // Branch order matters: a name containing both substrings gets the first branch's
            // logo.
            if (serverNames[position].toLowerCase().contains("eti")) {
                spinnerimage.setImageDrawable(serverNames[position].toLowerCase().contains("wifi") ?
                        ContextCompat.getDrawable(getActivity(), R.drawable.etisalat_wifi) : ContextCompat.getDrawable(getActivity(), R.drawable.etisalat));
            } else if (serverNames[position].toLowerCase().contains("du")) {
                spinnerimage.setImageDrawable(serverNames[position].toLowerCase().contains("wifi") ?
                        ContextCompat.getDrawable(getActivity(), R.drawable.du_wifi) : ContextCompat.getDrawable(getActivity(), R.drawable.du));

            } else
                spinnerimage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.allnetwork));
            if (position == 0) {
                spinnerimage.setVisibility(View.GONE);
                spinnername.setTextSize(20);
                spinnername.setTextColor(Color.BLACK);
            }
            return spinnerRow;
        }
    }

    /**
     * Caches the child views of one server_list_item row. Its own onClick is empty; clicks are
     * handled by the listeners configureRow attaches to connectLayout and disconnectLayout.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView tvServerName;
        private TextView positionText;
        private ImageView connectImage;
        private ImageView disconnectImage;
        private RelativeLayout clickableRow;
        private TextView connectedText;
        private Switch connectDisconnectSwitch;

        private RelativeLayout rowContent;
        private LinearLayout clickedRowSideLine;
        private RelativeLayout connectLayout;
        private RelativeLayout disconnectLayout;
        private ImageView serverLogo;


        private boolean isServerSelected = false;

        public MyViewHolder(View view) {
            super(view);

            this.tvServerName = view.findViewById(R.id.tv_server_name);
            this.positionText = view.findViewById(R.id.position_text);
            this.connectImage = view.findViewById(R.id.connect_button);
            this.disconnectImage = view.findViewById(R.id.disconnect_button);
            this.clickableRow = view.findViewById(R.id.clickable_row);
            this.connectedText = view.findViewById(R.id.connected_text);
            this.clickedRowSideLine = view.findViewById(R.id.clicked_row_side_line);
            this.rowContent = view.findViewById(R.id.row_content);
            this.connectDisconnectSwitch = view.findViewById(R.id.connect_disconnect_switch);
            this.connectLayout = view.findViewById(R.id.connect_layout);
            this.disconnectLayout = view.findViewById(R.id.disconnect_layout);
            this.serverLogo = view.findViewById(R.id.server_logo);

        }


        public TextView getTvServerName() {
            return tvServerName;
        }

        public TextView getPositionText() {
            return positionText;
        }

        public TextView getConnectedText() {
            return connectedText;
        }


        @Override
        public void onClick(View v) {

        }
    }

    /**
     * Row adapter over the server list; it keeps the list reference it is given and reports 0
     * items when that reference is null.
     */
    public class ServerListAdapterOLD extends RecyclerView.Adapter<MyViewHolder> {
        private ArrayList<ServerDetails> list = new ArrayList<>();
        private Context mContext;

        public ServerListAdapterOLD(Context context, ArrayList<ServerDetails> list) {
            this.mContext = context;
            this.list = list;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.server_list_item, parent, false);

            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            configureRow(holder, list.get(position), position);
        }


        @Override
        public int getItemCount() {
            return (list == null) ? 0 : list.size();
        }

        /**
         * Rebinds one row from scratch on every bind: name and index text, logo, connect or
         * disconnect layout, click listeners, connected styling and image visibility. The
         * listeners capture this bind's position.
         */
        private void configureRow(final MyViewHolder holder, final ServerDetails server, final int position) {

            holder.getTvServerName().setText(server.getName());
            Log.d(TAG, "configureRow: " + server.getName());

            holder.getPositionText().setText(Integer.toString(position));


            // Uses the same substring order as the spinner rows, but falls back to default_flag
            // rather than the all-network icon.
            if (server.getName().toLowerCase().contains("eti")) {
                holder.serverLogo.setImageDrawable(server.getName().toLowerCase().contains("wifi") ?
                        ContextCompat.getDrawable(getActivity(), R.drawable.etisalat_wifi) : ContextCompat.getDrawable(getActivity(), R.drawable.etisalat));
            } else if (server.getName().toLowerCase().contains("du")) {
                holder.serverLogo.setImageDrawable(server.getName().toLowerCase().contains("wifi") ?
                        ContextCompat.getDrawable(getActivity(), R.drawable.du_wifi) : ContextCompat.getDrawable(getActivity(), R.drawable.du));

            } else
                holder.serverLogo.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.default_flag));
            // The active row shows its disconnect layout; every other row shows its connect
            // layout, at full opacity when isDisconnected is true and faded to 0.4 otherwise.
            if (clickedPos == position) {
                holder.connectLayout.setVisibility(View.GONE);
                holder.disconnectLayout.setVisibility(View.VISIBLE);
            } else {
                if (activity.isDisconnected)
                    holder.connectLayout.setAlpha(1f);
                else
                    holder.connectLayout.setAlpha(0.4f);
                holder.connectLayout.setVisibility(View.VISIBLE);
                holder.disconnectLayout.setVisibility(View.GONE);
            }
            holder.connectLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("clickedPos=1=", "" + activity.isDisconnected);

                    // A connect click goes through when no row is active, when this row is the
                    // active one, or when activity.isDisconnected is true (set 2 s after a
                    // disconnect).
                    if (clickedPos == -1 || clickedPos == position || activity.isDisconnected) {
                        // The validity and password checks match those in EstablishConnection;
                        // neither the spinner state nor the provisioning error code is checked on
                        // this path.
                        Log.d("clickedPos=2=", "" + clickedPos + "," + "true");
                        if (!prefManager.isValidityExpired() && !prefManager.isPasswordInvalid()) {

                            holder.connectLayout.setVisibility(View.GONE);
                            holder.disconnectLayout.setVisibility(View.VISIBLE);
                            Log.d(TAG, "onClick: Connect");

                            // Clears any current session first; the chosen server starts 300 ms
                            // later as free, while clickedPos and the redraw take effect right
                            // away so other rows fade at once.
                            disconnectConnection(false);
                            ((ConnectActivity) getActivity()).disConencted(false);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d(TAG, "onClick: ConnectRun");
                                    // Indexes serversDetailList with the position captured at bind
                                    // time; this is the same list the adapter holds after
                                    // setRecyclerView.
                                    startConnection(serversDetailList.get(position), true);
                                }
                            }, 300);
                            clickedPos = position;

                            notifyDataSetChanged();

                            activity.isDisconnected = false;
                        } else {
                            if (prefManager.isValidityExpired())
                                Toast.makeText(getActivity(), "Your validity expired", Toast.LENGTH_LONG).show();
                            else if (prefManager.isPasswordInvalid())
                                Toast.makeText(getActivity(), "Password has changed,please logout and login again with changed password", Toast.LENGTH_LONG).show();
                            else
                                Toast.makeText(getActivity(), "Reattempt exceeded specified number", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Log.d("clickedPos=3=", clickedPos + "," + false);
                    }

                }
            });
            // Disables this row's disconnect layout and fades it for 2000 ms; after that delay it
            // re-enables the layout, sets isDisconnected, updates the status and clears clickedPos
            // so any row can connect again.
            holder.disconnectLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "onClick: Disconnect");
                    activity.isDisconnected = false;

                    // mContext must be a ConnectActivity; the refresh action is re-enabled right
                    // away because no session is active after this click.
                    final ConnectActivity fa = mContext instanceof ConnectActivity ? (ConnectActivity) mContext : null;
                    fa.actionRefresh.setClickable(true);
                    fa.actionRefresh.setAlpha(1.0f);
                    notifyDataSetChanged();
                    disconnectConnection(false);
                    ((ConnectActivity) getActivity()).disConencted(false);
                    holder.disconnectLayout.setAlpha(0.4f);
                    holder.disconnectLayout.setEnabled(false);
                    statusManager.onStatusChanged("Disconnecting...");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            holder.disconnectLayout.setAlpha(1f);
                            holder.disconnectLayout.setEnabled(true);
                            activity.isDisconnected = true;
                            statusManager.onStatusChanged("You are not connected to any server");
                            notifyDataSetChanged();
                            clickedPos = -1;
                        }
                    }, 2000);


                }
            });
            /***** Connected status ******/

            if (prefManager.getConnectionWithServer().equalsIgnoreCase(holder.getTvServerName().getText().toString()) &&
                    prefManager.getConnectionState() == ConnectActivity.VPN_CONNECTION_STATE.CONNECTED) {
                // A row counts as connected when its name matches the stored server name (ignoring
                // case) and the stored state is CONNECTED. onBindViewHolder runs on the main
                // thread, so runOnUiThread runs this immediately.
                getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    holder.getConnectedText().setVisibility(View.GONE);
                                                    holder.clickedRowSideLine.setBackgroundColor(getResources().getColor(R.color.transparent));
                                                    holder.rowContent.setBackgroundColor(getResources().getColor(R.color.transparent));
                                                }
                                            }
                );

            } else {

                // Both branches hide the connected text and clear both backgrounds; only this
                // branch also unchecks the row's switch.
                getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    holder.clickedRowSideLine.setBackgroundColor(getResources().getColor(R.color.transparent));
                                                    holder.rowContent.setBackgroundColor(getResources().getColor(R.color.transparent));
                                                    holder.getConnectedText().setVisibility(View.GONE);
                                                    holder.connectDisconnectSwitch.setChecked(false);
                                                }
                                            }
                );
            }


            // Only the row at selectedPosition whose server isSelected shows an image: the
            // disconnect image if it is the stored connected server, and the connect image
            // otherwise. Every other row hides both.
            if (position == selectedPosition) {
                if (server.isSelected) {

                    if (prefManager.getConnectionWithServer().equalsIgnoreCase(holder.getTvServerName().getText().toString())) {
                        slideOut(holder.connectImage);
                        slideIn(holder.disconnectImage);
                    } else {
                        slideOut(holder.disconnectImage);
                        slideIn(holder.connectImage);
                    }
                } else {
                    slideOut(holder.disconnectImage);
                    slideOut(holder.connectImage);
                }

            } else {
                slideOut(holder.disconnectImage);
                slideOut(holder.connectImage);
            }
        }


    }

    /**
     * Makes the view visible at once, with no animation.
     */
    public void slideIn(View view) {
        view.setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE keeps the view's layout space, so row size does not change when images are hidden.
     */
    public void slideOut(View view) {
        view.setVisibility(View.INVISIBLE);
    }

    /**
     * disconnectConnection(true) clears the previous session but leaves the state at CONNECTING;
     * the server name is stored before the worker starts so row styling can match it.
     */
    public void startConnection(ServerDetails serverDetails, boolean typeFree) {
        disconnectConnection(true);
        prefManager.setConnectionWithServer(serverDetails.getName());
        SelectedServer selectedServer = new SelectedServer(serverDetails.getIp(),
                serverDetails.getPort(),
                serverDetails.getProtocol(),
                serverDetails.getSniList(),
                serverDetails.getCertificate());
        Log.d(TAG, "startConnection: ServerDetails:- " + serverDetails.getIp() + " port:- " + serverDetails.getPort() + " sniList:- " + serverDetails.getSniList() + " Protocol:- " + serverDetails.getProtocol());


        // Tunnel setup and profile saving run on the AsyncTask's background thread, not on the UI
        // thread.
        createWorkerAsyncTask(selectedServer, getActivity(), CredentialCheck.RequestType.SELECTED_SERVER, typeFree);


        prefManager.setConnectionState(ConnectActivity.VPN_CONNECTION_STATE.CONNECTING);
        ((ConnectActivity) getActivity()).connecting(serverDetails.getName(), 0);


    }

    /**
     * Null until the service binding completes and after it drops; stopVPN catches the exception
     * this causes when it is still null.
     */
    protected OpenVPNService mService;
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            OpenVPNService.LocalBinder binder = (OpenVPNService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mService = null;
            mBound = false;
        }
    };

    /**
     * Marks the connected profile as disconnected and asks the service's management interface to
     * stop; any exception, including one from mService being null before binding, is only printed.
     */
    private void stopVPN() {

        OmLogger.logger.info("HomeFragment", "Stopping Vpn");
        try {
            ProfileManager.setConntectedVpnProfileDisconnected(getActivity());
            if (mService.getManagement() != null)
                mService.getManagement().stopVPN(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Cancels the worker with interruption, clears the selection markers, sets the state to
     * NOT_CONNECTED and the server name to empty, then stops the VPN and tunnel. When connecting
     * is true, the state is set back to CONNECTING at the end.
     */
    public void disconnectConnection(boolean connecting) {
        if (workerAsyncTask != null)
            workerAsyncTask.cancel(true);
        if (prevSelectedPosition != -1)
            serversDetailList.get(prevSelectedPosition).setSelected(false);
        if (selectedPosition != -1) {
            serversDetailList.get(selectedPosition).setSelected(false);
        }
        prevSelectedPosition = -1;
        selectedPosition = -1;
        prefManager.setConnectionState(ConnectActivity.VPN_CONNECTION_STATE.NOT_CONNECTED);
        prefManager.setConnectionWithServer("");
        selectedPosition = -1;
        imageType = 0;

        // The redraw is posted to the RecyclerView's queue, so it runs on the main thread after
        // this method returns.
        serverListContainer.post(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
            }
        });
        stopVPN();
        if (tp != null)
            tp.stop();
        if (connecting)
            prefManager.setConnectionState(ConnectActivity.VPN_CONNECTION_STATE.CONNECTING);
    }

    /**
     * Clears the row selection markers and redraws, without changing the stored connection state
     * or touching the VPN.
     */
    public void connectionConnected() {

        if (prevSelectedPosition != -1)
            serversDetailList.get(prevSelectedPosition).setSelected(false);
        if (selectedPosition != -1)
            serversDetailList.get(selectedPosition).setSelected(false);
        prevSelectedPosition = -1;
        selectedPosition = -1;

        serverListContainer.post(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
            }
        });

    }


    /**
     * Handles only SELECTED_SERVER; other request types do nothing. The local port is 1196 to
     * 1214: nextInt(19) gives 0 to 18, +1 gives 1 to 19, and +1195 shifts that range. Example: 7
     * gives 1203. The SNI is the first sniList entry, so an empty sniList throws
     * IndexOutOfBoundsException.
     */
    public void executeTask(SelectedServer server, Context ctx, CredentialCheck.RequestType type, boolean typeFree) {
        if (type == CredentialCheck.RequestType.SELECTED_SERVER) {
            Config config = new Config();
            config.setLocalIp("0.0.0.0");
            randomGenerator = new Random();

            config.setLocalPort((randomGenerator.nextInt(19) + 1) + 1195);

            config.setClientChildCount(1);
            config.setClientMppc(20000);

            config.setRemoteIp(server.ip);
            config.setRemotePort(server.port);
            config.setSni(server.sniList.get(0));

            // protocols 5 and 6 connect directly, the others go through the local TLS tunnel
            if (server.protocol != 5 && server.protocol != 6) {
                OmLogger.logger.info(TAG, "InLocalTunnel");

                // tp holds a single tunnel, so any earlier one is stopped before it is replaced.
                if (tp != null) {
                    OmLogger.logger.info("[TUNNEL] :: Stopping previous tunnel...");
                    tp.stop();
                }

                OmLogger.logger.info("[TUNNEL] :: About to start tunnel...");
                OmLogger.logger.info("[TUNNEL] : " + config.getRemoteIp());
                OmLogger.logger.info("[TUNNEL] : " + config.getRemotePort());
                OmLogger.logger.info("[TUNNEL] : " + config.getSni());
                tp = new TcpProxy("testVpn", config.getLocalPort(), config.getRemoteIp(),
                        config.getRemotePort(), "", "",
                        config.getSni(),
                        ctx);

                try {

                    // A failure to serve is only logged, and the VPN profile is still built and
                    // launched afterward.
                    tp.serve();
                } catch (Exception e) {
                    OmLogger.logger.debug("HomeActivity", "Exception ===" + Log.getStackTraceString(e));
                }
            }

            // The server's certificate is passed on to be embedded in the generated client config.
            configureAndStartVpn(server, config, ctx, server.cert);
        }
    }

    /**
     * The current local tunnel, or null; it is stopped by disconnectConnection, onDestroy and
     * executeTask before being replaced.
     */
    TcpProxy tp;

    /**
     * When a task already exists, it is cancelled and cleared, and the method calls itself once,
     * which then takes the null branch and starts the new task.
     */
    private void createWorkerAsyncTask(final SelectedServer selectedServer, final Context ctx, final CredentialCheck.RequestType requestType, final boolean typeFree) {
        if (workerAsyncTask == null) {
            workerAsyncTask = new AsyncTask<Object, Integer, Integer>() {
                @Override
                protected void onCancelled(Integer integer) {
                    super.onCancelled(integer);
                    Log.d("AsynkTask", "Oncancelled ==" + integer);
                }

                @Override
                protected void onCancelled() {
                    super.onCancelled();
                    Log.e("AsynkTask", "Oncancelled ==");
                }

                @Override
                protected Integer doInBackground(Object[] objects) {
                    OmLogger.logger.debug("WorkerAsynk", "Thread Start Running");
                    // The task's result is always null; the work is done through executeTask's
                    // side effects.
                    executeTask(selectedServer, ctx, requestType, typeFree);
                    return null;
                }

            }.execute();
        } else {
            workerAsyncTask.cancel(true);
            OmLogger.logger.debug("WorkerAsynk", "Thread isCancelled==" + workerAsyncTask.isCancelled());
            workerAsyncTask = null;
            createWorkerAsyncTask(selectedServer, ctx, requestType, typeFree);
        }
    }


    private void configureAndStartVpn(SelectedServer server, Config configuration, Context appContext, String certificateData) {
        OmLogger.logger.info("[TUNNEL] :: VPN Configure");
        try {
            if (server.protocol == 6) {
                ClientConfig clientConfig = new ClientConfig();
                clientConfig.setClientName("client");
                clientConfig.setProtocol("tcp");
                clientConfig.setLocalPort(server.port);
                clientConfig.setCipherMethod("AES-256-CBC");
                clientConfig.setCompression(true);
                clientConfig.setReplay(true);
                clientConfig.setVerbLevel(3);
                clientConfig.setIp(server.ip);
                clientConfig.setSubnet("255.255.255.0");

                // The remote server address is passed as an excluded route, the same address the
                // tunnel branch connects through.
                clientConfig.setExcludedRoutes(configuration.getRemoteIp());

                clientConfig.setCipherMethod("AES-128-CBC");
                clientConfig.setCompression(false);
                clientConfig.setReplay(false);

                StringBuilder config = clientConfig.createConfig(appContext, certificateData);
                Log.d(TAG, "configureAndStartVpn: InTcp");

                String configText = config.toString();
                OmLogger.logger.debug("HomeActivity", "configText == " + configText);
                // A non-empty config is saved and launched, and nothing starts if saving returns
                // null; an empty config falls back to a profile already saved under the fixed
                // name.
                if (configText != null && configText.trim().length() > 0) {
                    VpnProfile profile = saveProfile(configText.getBytes(), appContext);
                    if (profile != null) {
                        Log.d(TAG, "configureAndStartVpn: VpProfile is not null!");
                        startVPN(profile, appContext);
                    }
                } else {
                    startVPN(appContext);
                }
            } else if (server.protocol == 5) {
                ClientConfig clientConfig = new ClientConfig();
                clientConfig.setClientName("client");
                clientConfig.setProtocol("udp");
                clientConfig.setLocalPort(server.port);
                clientConfig.setCipherMethod("AES-256-CBC");
                clientConfig.setCompression(true);
                clientConfig.setReplay(true);
                clientConfig.setVerbLevel(3);
                clientConfig.setSubnet("255.255.255.0");

                clientConfig.setIp(server.ip);

                clientConfig.setExcludedRoutes(configuration.getRemoteIp());

                clientConfig.setCipherMethod("AES-128-CBC");
                clientConfig.setCompression(false);
                clientConfig.setReplay(false);

                StringBuilder config = clientConfig.createConfig(appContext, certificateData);

                String configText = config.toString();
                OmLogger.logger.debug("HomeActivity", "configText == " + configText);
                if (configText != null && configText.trim().length() > 0) {
                    VpnProfile profile = saveProfile(configText.getBytes(), appContext);
                    if (profile != null) {
                        Log.d(TAG, "configureAndStartVpn: VpProfile is not null!");
                        startVPN(profile, appContext);
                    }
                } else {
                    startVPN(appContext);
                }
            } else {

                ClientConfig clientConfig = new ClientConfig();
                clientConfig.setClientName("client");
                clientConfig.setProtocol("tcp");
                clientConfig.setLocalPort(1195);
                clientConfig.setCipherMethod("AES-256-CBC");
                clientConfig.setSubnet("255.255.255.255");
                clientConfig.setCompression(true);
                clientConfig.setReplay(true);
                clientConfig.setVerbLevel(3);

                clientConfig.setIp("127.0.0.1");
                // Replaces the 1195 set above with the random port the TcpProxy listens on, so the
                // client reaches the tunnel.
                clientConfig.setLocalPort(configuration.getLocalPort());

                clientConfig.setExcludedRoutes(configuration.getRemoteIp());

                clientConfig.setCipherMethod("AES-128-CBC");
                clientConfig.setCompression(false);
                clientConfig.setReplay(false);

                StringBuilder config = clientConfig.createConfig(appContext, certificateData);

                String configText = config.toString();
                OmLogger.logger.debug("HomeActivity", "configText == " + configText);
                if (configText != null && configText.trim().length() > 0) {
                    VpnProfile profile = saveProfile(configText.getBytes(), appContext);
                    if (profile != null) {
                        Log.d(TAG, "configureAndStartVpn: VpProfile is not null!");
                        startVPN(profile, appContext);
                    }
                } else {
                    startVPN(appContext);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * LaunchVPN receives only the profile's UUID string as an extra and starts the VPN from it.
     */
    public void startVPN(VpnProfile profile, Context appContext) {
        Intent intent = new Intent(appContext, LaunchVPN.class);
        intent.putExtra(LaunchVPN.EXTRA_KEY, profile.getUUID().toString());
        intent.setAction(Intent.ACTION_MAIN);
        appContext.startActivity(intent);
    }

    /**
     * Falls back to a profile saved earlier under Constants.VPN_PROFILE_NAME and returns silently
     * if none exists.
     */
    private void startVPN(Context appContext) {
        VpnProfile profile = ProfileManager.getInstance(appContext).getProfileByName(Constants.VPN_PROFILE_NAME);
        if (profile == null) return;
        Intent intent = new Intent(appContext, LaunchVPN.class);
        intent.putExtra(LaunchVPN.EXTRA_KEY, profile.getUUID().toString());
        intent.setAction(Intent.ACTION_MAIN);
        appContext.startActivity(intent);
    }

    /**
     * Parses the config bytes with the platform default charset, converts them to a profile under
     * the fixed name, and adds and saves both the profile and the profile list. Any parse or save
     * exception returns null.
     */
    private VpnProfile saveProfile(byte[] configBytes, Context con) {
        ConfigParser parser = new ConfigParser();

        try {
            InputStreamReader isr = new InputStreamReader(new ByteArrayInputStream(configBytes));
            parser.parseConfig(isr);
            VpnProfile profile = parser.convertProfile();
            ProfileManager manager = ProfileManager.getInstance(con);
            profile.mName = Constants.VPN_PROFILE_NAME;
            manager.addProfile(profile);
            manager.saveProfile(con, profile);
            manager.saveProfileList(con);
            return profile;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Picks a uniformly random server and starts it as free. Example: with 4 servers, nextInt
     * gives an index from 0 to 3. Neither the spinner selection nor clickedPos is updated.
     */
    public void startQuickConnection() {
        if (serversDetailList.size() > 0) {

            randomGenerator = new Random();
            int randomIndex = randomGenerator.nextInt(serversDetailList.size());
            ServerDetails serverDetails = serversDetailList.get(randomIndex);
            startConnection(serverDetails, true);

        } else {
            Toast.makeText(getActivity(), "Server list is empty", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Meant to be called after a provisioning reply; it switches to the UI thread, rebuilds both
     * lists from the stored config, and posts a row redraw.
     */
    public void gotProvisiongResponse() {
        Log.e("ServerList", "Setting recycle view");

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This visibility reflects the list before the reload; setRecyclerView sets it
                // again from the new list.
                if (serversDetailList.size() > 0)
                    noServerText.setVisibility(View.GONE);
                else
                    noServerText.setVisibility(View.VISIBLE);
                setRecyclerView();
                serverListContainer.post(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }
        });

    }
}
