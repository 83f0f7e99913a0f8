/*
 * Reads one length-prefixed message from an accepted socket, posts it to the service's handler as
 * message 2 with the bytes as obj, then ends. It polls available() every 50 ms instead of
 * blocking, so the cancel flag and a 10-second limit can both stop it. An IOException sets the
 * service state to 1 and posts message 6.
 */
package com.midato.shopberry.bluetooth;

import android.bluetooth.BluetoothSocket;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class ServerConnectedThread extends Thread {
    private final InputStream inputStream;

    private final BluetoothSocket socket;

    final BluetoothServerService service;

    private boolean cancelled;

    public ServerConnectedThread(BluetoothServerService service, 
    		BluetoothSocket socket) {
        cancelled = false;
        this.service = service;
        this.socket = socket;
        InputStream tmpIn = null;
        try {
            tmpIn = socket.getInputStream();
        } catch (IOException e) {
        	//Do Nothing
        }
        inputStream = tmpIn;
    }

    public final void cancel() {
        cancelled = true;
        try {
            socket.close();
        } catch (IOException e) {
        	//Do Nothing.
        }
    }

    public final void run() {
        byte[] buffer = new byte[1024];
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // The 10 s limit counts from here, including idle time before any data arrives.
            long startTime = System.currentTimeMillis();

            boolean headerRead = false;
            // Stays 0 until the header has been decoded.
            int size = 0;
            while (true) {
                if (cancelled) {
                    return;
                }
                if (inputStream.available() > 0) {
                    if (!headerRead) {
                        // 4-byte big-endian length prefix
                        byte[] header = new byte[4];
                        int count = 0, n;
                        // Reads repeat because one read may return fewer than 4 bytes; a return of
                        // 0 or -1 stops the loop.
                        while (count < 4 && (n = inputStream.read(header, count, 4 - count)) > 0) {
                            count += n;
                        }

                        // A header cut short by the end of the stream ends reading. The empty
                        // payload is still posted.
                        if (count != 4) {
                            break;
                        }

                        for (int i = 0; i < 4; i++) {
                            int shift = 24 - (i<<3);
                            // Example: header bytes 0, 0, 1, 44 give 1 × 256 + 44 = 300.
                            size += (header[i] & 0xFF) << shift;
                        }

                        headerRead = true;
                    }

                    // This read follows the header at once and may block until payload bytes
                    // arrive.
                    int bytesRead = inputStream.read(buffer, 0, 1024);

                    if (bytesRead > 0) {
                        outputStream.write(buffer, 0, bytesRead);
                        // Reading ends once at least size bytes are buffered; with size 0 it ends
                        // after the first read.
                        if (outputStream.size() >= size) {
                            break;
                        }
                    } else {
                        // End of stream ends reading, and what has arrived so far is posted.
                        break;
                    }
                } else {
                    try {
                        sleep(50);
                    } catch (Throwable t) {
                    	//Do Nothing
                    }
                }

                long endTime = System.currentTimeMillis();
                long difference = endTime - startTime;
                // After 10000 ms the partial data is still posted as a normal message 2.
                if (difference > 10000l) {
                	break;
                }
            }

            outputStream.flush();
            // The message carries no flag to tell a full payload from a cut-short or timed-out
            // one.
            service.handler.obtainMessage(2, 0, 0, outputStream.toByteArray()).sendToTarget();
            outputStream.close();
        } catch (IOException e) {
        	service.setState(1);
            Message msg = service.handler.obtainMessage(6);
            service.handler.sendMessage(msg);
        }
    }
}
