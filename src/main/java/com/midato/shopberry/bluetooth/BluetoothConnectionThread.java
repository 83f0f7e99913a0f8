package com.midato.shopberry.bluetooth;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Keeps one Bluetooth socket open and polls it until close() is called or a read fails. A failed
 * read makes the owner disconnect.
 */
final class BluetoothConnectionThread extends Thread
{
  /** The owner. */
  final BluetoothChatService owner;

  /** The bluetooth socket. */
  private final BluetoothSocket socket;

  /** The output stream. */
  private final OutputStream outputStream;

  /** The input stream. */
  private final InputStream inputStream;

  /** Whether the thread has been closed. */
  private boolean closed = false;

  /**
   * Instantiates a new connection thread.
   * 
   * Create a new BluetoothConnectionThread object, given a new socket and initializing the <tt>InputStream</tt>
   * and the <tt>OutputStream</tt>
   * 
   * @param owner
   *          the BluetoothChatService object
   * @param socket
   *          the socket for this thread.
   */
  public BluetoothConnectionThread(BluetoothChatService owner, BluetoothSocket socket) {
    this.owner = owner;
    this.socket = socket;

    // The fields are final, so the streams are fetched into locals first. If fetching fails, both
    // fields stay null.
    OutputStream tmpOut = null;
    InputStream tmpIn = null;

    // Get the socket streams
    try {
      tmpOut = socket.getOutputStream();
      tmpIn = socket.getInputStream();
    } catch (IOException e) {
    }
    outputStream = tmpOut;
    inputStream = tmpIn;
  }

  /**
   * Close.
   */
  public final void close() {
    // Set before the socket is closed, so the loop ends at its next check.
    closed = true;
    try {
      socket.close();
    } catch (IOException e) {
    }
  }

  /**
   * Write.
   * 
   * @param buffer
   *          the buffer
   */
  public final void write(byte[] buffer) {
    try {
      // Flushed after every write so the whole buffer goes out now. A write error is dropped and
      // does not disconnect.
      outputStream.write(buffer);
      outputStream.flush();
    } catch (IOException e) {
    }
  }

  /**
   * @see java.lang.Thread#run()
   */
  @Override
  public final void run() {
    while (!closed) {
      try {
        // Incoming bytes are read one per pass and discarded. The loop polls every 200 ms, and an
        // interrupt does not end it.
        if (inputStream.available() > 0) {
        	inputStream.read();
        }
        sleep(200);
      } catch (IOException e) {
    	  owner.disconnect();
        break;
      } catch (InterruptedException e) {
      }
    }
  }
}
