/*
 * A process-wide singleton that reports the headset status to its listeners. The first successful
 * addListener registers one receiver on MainApplication for wired plug events and Bluetooth
 * headset connection changes. Each later, non-sticky broadcast makes the receiver re-read the
 * status through getHeadsetStatus and pass it to every listener. The code shown never removes
 * listeners or unregisters the receiver.
 */
package com.selreren.headset;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.selreren.MainApplication;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells whether a wired or Bluetooth headset is connected, and calls its listeners with the new
 * status when one is plugged in or out.
 */
public class HeadsetManager {
    /**
     * Status values passed to listeners. A wired headset wins when both kinds are present.
     */
    public static final int HEADSET_NONE = 0;
    public static final int HEADSET_WIRED = 1;
    public static final int HEADSET_BLUETOOTH = 2;

    private static final HeadsetManager instance = new HeadsetManager();

    /**
     * Copy-on-write so that the receiver can iterate while addListener adds from another thread.
     */
    private final List<HeadsetListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Guarded by the synchronized addListener, and set only after registerReceiver has actually
     * been called.
     */
    private boolean registered;

    public interface HeadsetListener {
        void onHeadsetChanged(int status);
    }

    public static HeadsetManager getInstance() {
        return instance;
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // ACTION_HEADSET_PLUG is sticky, so registering delivers the last plug broadcast at
            // once. Skipping that one means listeners hear only changes made after registration.
            if (isInitialStickyBroadcast()) {
                return;
            }
            // The status is read from the system instead of the intent extras. A Bluetooth event
            // while a wired headset is plugged in therefore still reports 1.
            int status = getHeadsetStatus(context);
            for (HeadsetListener listener : listeners) {
                listener.onHeadsetChanged(status);
            }
        }
    };

    /**
     * The first listener starts watching the headset broadcasts.
     */
    public synchronized void addListener(HeadsetListener listener) {
        listeners.add(listener);
        // If the Application has not been created yet, the listener is kept, and registration
        // waits for a later addListener call.
        if (!registered && MainApplication.getInstance() != null) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
            filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
            MainApplication.getInstance().registerReceiver(receiver, filter);
            registered = true;
        }
    }

    /**
     * 1 for a wired headset, else 2 for a connected Bluetooth headset, else 0.
     */
    public int getHeadsetStatus(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null && audioManager.isWiredHeadsetOn()) {
            return HEADSET_WIRED;
        }
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // The adapter is null on devices without Bluetooth, and a disabled adapter counts as
            // no headset.
            if (adapter != null && adapter.isEnabled()
                    && adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED) {
                return HEADSET_BLUETOOTH;
            }
        } catch (SecurityException e) {
            // Without the Bluetooth permission only the wired headset is seen.
        }
        return HEADSET_NONE;
    }
}
