/*
 * Opens one outgoing RFCOMM connection for BluetoothChatService on its own thread. On success it
 * clears the service's connectThread and hands the socket to connected. On failure it sets state
 * 1, posts message 5 and closes the socket. cancel closes the socket, which makes a blocked
 * connect fail.
 */
package com.midato.shopberry.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Message;

import java.io.IOException;

final class ConnectThread extends Thread {
    private final BluetoothSocket socket;

    final BluetoothChatService service;

    private final BluetoothDevice device;

    public ConnectThread(BluetoothChatService service,
    		BluetoothDevice device) {
        this.service = service;
        this.device = device;
        BluetoothSocket tmp = null;
        try {
            tmp = device.createRfcommSocketToServiceRecord(
            		BluetoothConstants.SPP_UUID);
        } catch (IOException e) {
        	//Do Nothing
        }
        socket = tmp;
    }

    public final void cancel() {
        try {
            socket.close();
        } catch (IOException e) {
        	//Do Nothing
        }
    }

    public final void run() {
        setName("ConnectThread");
        // Discovery is cancelled before the blocking connect call.
        service.adapter.cancelDiscovery();

        try {
            socket.connect();
        } catch (IOException e) {
            service.setState(1);
            Message msg = service.handler.obtainMessage(5);
            service.handler.sendMessage(msg);
            try {
                socket.close();
            } catch (IOException e2) {
            	//Do Nothing.
            }
            return;
        }

        // Cleared under the service lock first; otherwise connected would cancel this thread and
        // close the socket it just opened.
        synchronized (service) {
            service.connectThread = null;
        }
        
        service.connected(socket, device);
    }
}
