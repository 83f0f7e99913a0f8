package com.midato.shopberry.bluetooth;

import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;

final class AcceptThread extends Thread {
    private final BluetoothServerSocket serverSocket;

    final BluetoothServerService service;

    private boolean cancelled;
    
    public AcceptThread(BluetoothServerService service) {
        this.cancelled = false;
        this.service = service;
        BluetoothServerSocket serverSkt = null;
        try {
            // Registers a service record named "sberry" under SPP_UUID.
            serverSkt = service.adapter.
            	listenUsingRfcommWithServiceRecord("sberry", 
            			BluetoothConstants.SPP_UUID);
        } catch (IOException e) {
        }
        serverSocket = serverSkt;
    }

    public final void cancel() {
        cancelled = true;
        try {
            // Closing makes a blocked accept() throw, which ends run; with no socket, listening
            // never started.
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
            //Nothing to do here
        }
    }

    public final void run() {
        setName("AcceptThread");
        // Listening could not start: the service stops, so a later start tries again, and the
        // failure is posted as message 6.
        if (serverSocket == null) {
            service.stop();
            service.handler.obtainMessage(6).sendToTarget();
            return;
        }
        // Ends once connected (state 3), cancelled, or accept fails.
        while (service.state != 3 && !cancelled) {
            BluetoothSocket socket;
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                break;
            }
            if (socket != null) {
                // Holding the service lock keeps the state from changing between the check and
                // connected().
                synchronized (service) {
                    switch (service.state) {
                        case 1: // fall through
                        case 2:
                            service.connected(socket, socket.getRemoteDevice());
                            // State is now 3, so the loop check ends the thread.
                            continue;
                        case 0: // fall through
                        case 3:
                            try {
                                socket.close();
                            } catch (IOException e1) {
                                //Do nothing
                            }
                            // This break leaves only the switch; the loop condition is then
                            // checked again.
                            break;
                    }
                }
            }
        }
    }
}
