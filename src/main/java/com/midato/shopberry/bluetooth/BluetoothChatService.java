/*
 * Manages the client side of one Bluetooth connection: connect starts a ConnectThread, which on
 * success calls connected to hand the socket to a BluetoothConnectionThread, and stop closes both.
 * The state (0, 1, 2, 3) is kept under the object's lock, and every setState posts message 1 with
 * the new state as arg1. A new connection also posts message 4 with the peer's name under
 * "device_name". write puts a 4-byte length in front of each payload before passing it to the
 * connection thread.
 */
package com.midato.shopberry.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;

public final class BluetoothChatService implements BluetoothConstants {
	
    final BluetoothAdapter adapter;

    final Handler handler;

    private int state;

    private BluetoothConnectionThread connectedThread;
    
    ConnectThread connectThread;
    
    public BluetoothChatService(Handler handler) {
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        this.state = 0;
        this.handler = handler;
    }

    synchronized void setState(int state) {
        this.state = state;
        handler.obtainMessage(1, state, -1).sendToTarget();
    }

    public final synchronized void stop() {
        if (connectedThread != null) {
            connectedThread.close();
            connectedThread = null;
        }

        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        setState(0);
    }

    public final synchronized void connect(BluetoothDevice device) {
        // A pending attempt is cancelled here only while the state is 2. Any open connection is
        // closed next, so at most one peer is served.
        if (state == 2 && connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        if (connectedThread != null) {
            connectedThread.close();
            connectedThread = null;
        }

        connectThread = new ConnectThread(this, device);
        connectThread.start();
        // State 2 is set after the thread starts. If the attempt fails, ConnectThread sets state 1
        // and posts message 5.
        setState(2);
    }

    public final synchronized void connected(BluetoothSocket socket, 
    		BluetoothDevice device) {
        // ConnectThread clears connectThread under the lock before calling this, so a cancel here
        // only hits an attempt started by a later connect.
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        if (connectedThread != null) {
            connectedThread.close();
            connectedThread = null;
        }

        connectedThread = new BluetoothConnectionThread(this, socket);
        connectedThread.start();

        Message msg = handler.obtainMessage(4);
        Bundle bundle = new Bundle();
        bundle.putString("device_name", device.getName());
        msg.setData(bundle);
        handler.sendMessage(msg);

        // State 3 comes last, so write refuses to send until the new connection thread exists.
        setState(3);
    }

    public final void write(byte[] out) {
        BluetoothConnectionThread r;
        synchronized (this) {
            if (state != 3) {
                return;
            }
            // The thread is read under the lock but written to outside it, so a slow write does
            // not block state changes.
            r = connectedThread;
        }

        // 4-byte big-endian length prefix
        byte[] header = new byte[4];
        for (int i = 0; i < 4; i++) {
            // Shifts run 24, 16, 8, 0. A 300-byte payload gives the header bytes 0, 0, 1, 44.
            int shift = 24 - (i << 3);
            header[i] = (byte) ((out.length >>> shift) & 0x000000ff);
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(header, 0, header.length);
        baos.write(out, 0, out.length);

        r.write(baos.toByteArray());
    }

    /**
     * The connection was lost: state 1 and message 6, as ServerConnectedThread reports it.
     */
    final void disconnect() {
        setState(1);
        handler.sendMessage(handler.obtainMessage(6));
    }

    public final synchronized int getState() {
        return state;
    }
}
