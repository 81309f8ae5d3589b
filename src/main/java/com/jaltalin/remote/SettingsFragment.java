/*
 * Settings screen that lists known appliances through an adapter borrowed from the host Main
 * activity. From here the user can select a device, remove one through a long-press popup, open a
 * search screen, open two web pages, and read two dialogs that cannot be dismissed by Back.
 * Appliance events from Main.Listener refresh the list on the UI thread, and a hardware-info event
 * also shows or hides the support, infos and videos views. The host must be a Main that is also a
 * MyFragment.Listener, because onCreate casts it both ways.
 */
package com.jaltalin.remote;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.Objects;

import kitchen.a.Appliance;
import kitchen.a.Protocol;

public class SettingsFragment extends MyFragment implements Main.Listener, View.OnClickListener,
        AdapterView.OnItemClickListener, PopupMenu.OnMenuItemClickListener, AdapterView.OnItemLongClickListener {
    private final static String TAG = SettingsFragment.class.getSimpleName();
    /**
     * Holds whichever of the privacy or service dialogs was opened last; the confirm handlers
     * cancel through this field rather than a local.
     */
    private AlertDialog dialog;

    private Adapter testAdapter; //access to the list of available appliances
    private ListView deviceList;
    private TextView panel;
    private TextView search;
    private TextView support;
    private TextView privacyLink;
    private TextView serviceLink;
    private Button infos;
    private Button videos;
    /**
     * The host activity seen as MyFragment.Listener; it receives the selected device address and
     * the visibility notices.
     */
    private MyFragment.Listener listener;

    /**
     * Position of the last long-pressed row, kept until the popup's remove item reads it in
     * onMenuItemClick.
     */
    private int current_item;

    private void startPrivacyDialog() {
        dialog = new AlertDialog.Builder(this.getContext()).create();
        // show() comes before setContentView because an AlertDialog builds its own content when
        // first shown, which would replace a layout set earlier.
        dialog.show();
        // Not cancelable, so Back and outside taps do nothing and only the confirm view closes the
        // dialog.
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setContentView(R.layout.privacy_dialog);
            window.setGravity(Gravity.CENTER);
            // The transparent window background lets the layout's own shape show, drawn at full
            // width over a screen dimmed to half.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            lp.dimAmount = 0.5f;
            window.setAttributes(lp);

            TextView privacy = window.findViewById(R.id.privacyTextView);
            TextView confirm = window.findViewById(R.id.privacyConfirm);
            privacy.setText(getString(R.string.privacyPolicy));
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });
            // Makes links inside the policy text respond to taps.
            privacy.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Same steps as startPrivacyDialog, with the service layout and text; it overwrites the shared
     * dialog field.
     */
    private void startServiceDialog() {
        dialog = new AlertDialog.Builder(this.getContext()).create();
        dialog.show();
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setContentView(R.layout.service_dialog);
            window.setGravity(Gravity.CENTER);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            lp.dimAmount = 0.5f;
            window.setAttributes(lp);

            TextView service = window.findViewById(R.id.serviceTextView);
            TextView confirm = window.findViewById(R.id.serviceConfirm);
            service.setText(getString(R.string.serviceAgreement));
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });
            service.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireNonNull throws if the fragment is not yet attached, and the cast fails unless the
        // host is Main.
        Main activity = (Main) Objects.requireNonNull(this.getContext());
        // The adapter is the activity's own, so notifyDataSetChanged here shows changes the
        // activity made to its list.
        testAdapter = activity.getAdapter();
        listener = (MyFragment.Listener) this.getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings, container, false);

        deviceList = v.findViewById(R.id.device_list);
        panel = v.findViewById(R.id.panel);
        search = v.findViewById(R.id.search);
        infos = v.findViewById(R.id.infos);
        videos = v.findViewById(R.id.videos);
        support = v.findViewById(R.id.support);
        privacyLink = v.findViewById(R.id.privacyLink);
        serviceLink = v.findViewById(R.id.serviceLink);

        // The list shows the shared adapter, and this fragment handles both taps and long presses
        // on its rows.
        deviceList.setAdapter(testAdapter);
        deviceList.setOnItemClickListener(this);
        deviceList.setOnItemLongClickListener(this);
        // Every clickable view shares onClick, which tells them apart by identity.
        panel.setOnClickListener(this);
        search.setOnClickListener(this);
        infos.setOnClickListener(this);
        videos.setOnClickListener(this);
        privacyLink.setOnClickListener(this);
        serviceLink.setOnClickListener(this);
        return v;
    }

    @Override
    public boolean onActive(Appliance appliance) {
        // Appliance callbacks may arrive off the main thread, so adapter refreshes are posted to
        // the UI thread.
        // Like onInfo, this can arrive while the fragment is detached.
        if (getActivity() == null)
            return false;
        // Returns false in every case, whether or not a refresh is posted.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                testAdapter.notifyDataSetChanged();
            }
        });
        return false;
    }

    @Override
    public void onInactive(Appliance appliance) {

    }

    @Override
    public void onConnected(Appliance appliance) {

    }

    @Override
    public void onDisconnected(Appliance appliance) {
        // Like onInfo, this can arrive while the fragment is detached.
        if (getActivity() == null)
            return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                testAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onTick(Appliance appliance) {

    }

    @Override
    public void onSent(Appliance appliance, int duration) {

    }

    @Override
    public void onError(Appliance appliance, int error) {
        // Like onInfo, this can arrive while the fragment is detached.
        if (getActivity() == null)
            return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                testAdapter.notifyDataSetChanged();
            }
        });

    }

    @Override
    public void onMode(Appliance appliance, int phase, int phase_time) {

    }

    @Override
    public void onParam(Appliance appliance, int param) {

    }

    @Override
    public void onInfo(Appliance appliance, int info) {
        // Every info event refreshes the list, whatever the info type.
        if (this.getActivity() != null) {
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.w(TAG, "on info");
                    testAdapter.notifyDataSetChanged();
                }
            });
        }

        // panel type info; 701 and 702 identify the C300 panels, shown only while attached
        if (info == Protocol.ID_HDWRE && this.getActivity() != null) {
            String val = appliance.getInfo(info);
            // The value must be a decimal integer string, or parseInt throws
            // NumberFormatException.
            int panel = Integer.parseInt(val);
            // Example: "702" gives true and the three views become visible; "5" gives false and
            // they are set to GONE, taking no space.
            final boolean isIsc300 = (panel == 701 || panel == 702);

            // The flag is final so the Runnable can capture it.
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    support.setVisibility(isIsc300 ? View.VISIBLE : View.GONE);
                    infos.setVisibility(isIsc300 ? View.VISIBLE : View.GONE);
                    videos.setVisibility(isIsc300 ? View.VISIBLE : View.GONE);
                }
            });
        }

    }

    @Override
    public void onClock(Appliance appliance, int time) {

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Log.w(TAG, "on hidden change: " + hidden);
        // Acts only when the fragment becomes visible while attached and with a listener: it tells
        // the listener, then refreshes the list.
        if (!hidden && listener != null && this.getActivity() != null) {
            listener.onHiddenChanged(this);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    testAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        // Returning to the main screen is done by popping the back stack, not by a new
        // transaction.
        if (view == panel) {
            Log.w(TAG, "switch to main");
            FragmentManager fm = getFragmentManager();
            fm.popBackStack();
        } else if (view == search) {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.main_frame, new SearchingFragment());
            // The back-stack entry named "settings" makes Back return from the search screen to
            // this one.
            fragmentTransaction.addToBackStack("settings");
            fragmentTransaction.commit();
        } else if (view == infos) {
            // Both web buttons hand the address to any app that handles ACTION_VIEW.
            Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.example/articles/infos"));
            startActivity(web);

        } else if (view == videos) {
            Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://support.example/videos"));
            startActivity(web);
        } else if (view == privacyLink) {
            startPrivacyDialog();
        } else if (view == serviceLink) {
            startServiceDialog();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Sends the address of the row at the tapped position; listener must already be set by
        // onCreate.
        listener.onDeviceSelected(testAdapter.getItem(position).addr);
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Removes by the position stored at the long press; false leaves the event unconsumed.
        if (menuItem.getItemId() == R.id.remove) {
            ((Main)Objects.requireNonNull(this.getActivity())).removeDevice(current_item);
        }
        return false;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {

        // Stored before the popup opens so the later menu click knows which row it refers to.
        current_item = i;
        PopupMenu popupMenu = new PopupMenu(this.getActivity(), view, Gravity.END);

        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.settings_popup, popupMenu.getMenu());
        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(this);
        // Consumed, so the press does not also select the device as a click.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Unlike onHiddenChanged, this notifies the listener on every resume with no null check.
        listener.onHiddenChanged(this);

        Main activity = (Main) this.getActivity();
        // Restores the visibility of the three views from Main's record before any new
        // hardware-info event arrives; a later onInfo can change it.
        final boolean isc300Used = activity.lastUsedIsc300();
        support.setVisibility(isc300Used ? View.VISIBLE : View.GONE);
        infos.setVisibility(isc300Used ? View.VISIBLE : View.GONE);
        videos.setVisibility(isc300Used ? View.VISIBLE : View.GONE);
    }
}
