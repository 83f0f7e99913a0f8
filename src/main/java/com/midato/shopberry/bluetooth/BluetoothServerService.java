/*
 * Server side of one connection: start launches an AcceptThread to listen for an incoming RFCOMM
 * link, connected swaps it for a ServerConnectedThread on the accepted socket, and stop cancels
 * both. AcceptThread reads state (0 stopped, 1 listening, 3 connected) to decide whether to keep
 * accepting. setState does not notify the handler. The only post here is message 4, carrying the
 * peer's name under "device_name".
 */
package com.midato.shopberry.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public final class BluetoothServerService implements BluetoothConstants {

    final BluetoothAdapter adapter;

    final Handler handler;

    private AcceptThread acceptThread;

    private ServerConnectedThread connectedThread;

    /**
     * Package-private; AcceptThread's loop condition reads it directly, without the lock.
     */
    int state;
    
    public BluetoothServerService(Handler handler) {
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        this.state = 0;
        this.handler = handler;
    }

    final synchronized void setState(int state) {
        this.state = state;
    }

    public final synchronized void start() {

        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        // An accept thread left from an earlier start is reused, so calling start again opens no
        // second listening socket.
        if (acceptThread == null) {
            acceptThread = new AcceptThread(this);
            acceptThread.start();
        }

        setState(1);
    }

    public final synchronized void connected(BluetoothSocket socket, 
    		BluetoothDevice device) {
        // Listening ends once a peer connects, and start must run again to accept another.
        if (acceptThread != null) {
            acceptThread.cancel();
            acceptThread = null;
        }

        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        connectedThread = new ServerConnectedThread(this, socket);
        connectedThread.start();

        Message msg = handler.obtainMessage(4);
        Bundle bundle = new Bundle();
        bundle.putString("device_name", device.getName());
        msg.setData(bundle);
        handler.sendMessage(msg);
        setState(3);
    }

    public final synchronized void stop() {

        if (acceptThread != null) {
            acceptThread.cancel();
            acceptThread = null;
        }

        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        setState(0);
    }

    public final synchronized int getState() {
        return state;
    }
}
