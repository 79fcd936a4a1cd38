/*
 * Opens a Bluetooth serial-port (RFCOMM) link to a device chosen by hardware address and reads its
 * text output on background threads. startSigPoller must run first to resolve the adapter and
 * device. start then launches ConnectThread, which connects and calls manageConnectedSocket; that
 * starts ConnectedThread and spins until the reader dies. ConnectedThread splits the byte stream
 * into lines and passes each one to parseOutput, which hands it to RxData.parseRxData. A
 * successful connection also sets Global.btConnected and stores a preference recording that a
 * device has been connected.
 */
package com.telmerel.kilo2400.ab;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

/*
	Start an independent monitoring thread
	that polls Kilo2400 measurement data
*/

public class SigPoller {

  /**
   * Set by startSigPoller; stays null when the platform reports no adapter.
   */
  private BluetoothAdapter btAdapter ;
  /**
   * Stays null when there is no adapter, and becomes null when getRemoteDevice rejects the
   * address.
   */
  private BluetoothDevice btDevice ;
  private String sigHardwareAddr ;

  /**
   * connThread owns the connect attempt. connectedThread is the reader created only after a
   * connect succeeds, and it is public so other code can reach it.
   */
  private ConnectThread connThread = null ;
  public ConnectedThread connectedThread ;

  /**
   * This private field is read and written only through getInterval and setInterval; it defaults
   * to 2.
   */
  private double interval = 2;

  // Working space
  private volatile ArrayList<String> outputLines = new ArrayList<String>() ;

  // BT message result codes
  private static final int BT_MSG_READ = 0 ;
  /**
   * The handler acts only on BT_MSG_READ, so a BT_ERR message that reaches it is dropped.
   */
  private static final int BT_ERR = -1 ;

  //----------------------------------------------------------------------------
  // Handler for messages from the Bluetooth SPP connection
  //----------------------------------------------------------------------------
  private Handler eventHandler = new Handler() {
    // Trims the string payload and ignores it if it is empty, so blank lines never reach RxData by
    // this path.
    public void handleMessage(Message msg) {
      if (msg.what == BT_MSG_READ) {
        String txt = (String) msg.obj ;
        txt = txt.trim() ;
        System.out.println("msg: " + msg) ;
        if (! txt.equals("")) {
	  parseOutput(txt) ;
	}
      }
    }
  };


  //----------------------------------------------------------------------------
  // Set up the Bluetooth adapter and the Kilo2400 device
  //----------------------------------------------------------------------------
  public void startSigPoller(String pHardwareAddr) {

    // The address is stored before the lookup, so getSigHardwareAddr returns it even when the
    // lookup fails.
    sigHardwareAddr = pHardwareAddr ;

    btAdapter = BluetoothAdapter.getDefaultAdapter() ;
    if (btAdapter != null) {
      btAdapter.getBondedDevices() ;
        // Retrieve the Kilo2400 from bonded-devices
      try {
        // getRemoteDevice throws IllegalArgumentException for a malformed address. It is caught
        // here, and no device is left to connect to.
        btDevice = btAdapter.getRemoteDevice(sigHardwareAddr) ;
      } catch (IllegalArgumentException ignored) {
        btDevice = null ;
      }
    }

  }

  //----------------------------------------------------------------------------
  // Start (or restart) the connection thread
  //----------------------------------------------------------------------------
  public void start() {
    // Closing the old socket makes its blocking connect throw, so the old thread returns before
    // the new one starts.
    if (connThread != null) {
      connThread.cancel() ;
      connThread = null ;
    }

    // Create the ConnectThread object
    connThread = new ConnectThread(btDevice) ;
    connThread.start() ;
  }

  //----------------------------------------------------------------------------
  // Close the active connection
  //----------------------------------------------------------------------------
  public void stop() {

    // Each cancel closes the reader's streams and socket. This makes its blocking read throw
    // IOException and ends its loop.
    for (int numAttempt = 0; numAttempt < 10; numAttempt++) {

      if (connectedThread != null) connectedThread.cancel() ;

    }

  }

  public double getInterval() {
  	return interval ;
  }

  public void setInterval(double newinterval) {
  	interval = newinterval ;
  }

  public String getSigHardwareAddr() {
  	return sigHardwareAddr ;
  }

  public void setSigHardwareAddr(String newaddr) {
  	sigHardwareAddr = newaddr ;
  }

  //-----------------------------------------------------------
  // Start reading from the connected socket and wait while it runs
  //-----------------------------------------------------------
  private void manageConnectedSocket(BluetoothSocket mmSocket) {

    // This runs on ConnectThread, so the busy-wait below ties up that thread rather than the
    // caller. It ends when the reader exits after an IOException or the end of the stream.
    connectedThread = new ConnectedThread(mmSocket) ;
    connectedThread.start() ;

    // Sit and wait for messages
    while(connectedThread.isAlive()) {
      outputLines.size() ;
    }
  }

  /**
   * This is called directly from the reader thread as well as from the main-thread handler, so
   * RxData.parseRxData runs on both.
   */
  public void parseOutput(String line) {
    RxData.parseRxData(line);
  }

  //-----------------------------------------------------------
  // Thread that opens the RFCOMM connection to the device
  //-----------------------------------------------------------
  private class ConnectThread extends Thread {

    /**
     * This is null when socket creation failed in the constructor.
     */
    private final BluetoothSocket btSocket ;

    public ConnectThread(BluetoothDevice pbtDevice) {

      // Use a temporary object that is later assigned to btSocket,
      // because btSocket is final
      BluetoothSocket tmp = null ;

      // Get a BluetoothSocket to connect with the given BluetoothDevice
      try {
        // Standard serial port profile UUID
        tmp = pbtDevice.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
      } catch (IOException e) {
        Message.obtain(eventHandler, BT_ERR,"Failed to create Rfcomm socket: " + e.getMessage()) ;
        // The failure is recorded in the log under the SIG_POLLER tag.
        Log.d("SIG_POLLER: ", "Failed to create Rfcomm socket: " + e.getMessage());
      } catch (NullPointerException e) {
        Message.obtain(eventHandler, BT_ERR,"Failed to create Rfcomm socket: " + e.getMessage()) ;
        Log.d("SIG_POLLER: ", "Failed to create Rfcomm socket: " + e.getMessage());
      }
      btSocket = tmp ;
    }

    public void run() {
      // Without a socket there is nothing to connect; that was logged. No adapter means no device
      // and so no socket, so the adapter is there past this point.
      if (btSocket == null) return;
      // Cancel discovery because it will slow down the connection
      btAdapter.cancelDiscovery();
      // Connect the device through the socket. This will block until it succeeds or throws an exception
      try {
        // This blocks until the link is up or fails. cancel on another thread closes the socket
        // and makes it throw.
        btSocket.connect();
      } catch (IOException connectException) {
        // This message is delivered to eventHandler, but the handler handles only BT_MSG_READ, so
        // the log line is the lasting record of the failure.
        Message.obtain(eventHandler, BT_ERR,"Failed to connect to Bluetooth device: " + connectException.getMessage()).sendToTarget();
        Log.d("SIG_POLLER: ","Failed to connect to Bluetooth device: " + connectException.getMessage());
        try {
          btSocket.close();
        } catch (IOException closeException) { }
        return;
      }
      // Do work to manage the connection (in a separate thread)
      manageConnectedSocket(btSocket);
    }

    public void cancel() {
      try {
        if (btSocket != null) btSocket.close();
      } catch (IOException ignored ) { }
    }
  }



    //-----------------------------------------------------------
    // Thread that reads lines from the connected socket
    //-----------------------------------------------------------
  public class ConnectedThread extends Thread {
    /**
     * The reader owns this socket and both streams; cancel closes all three.
     */
    private final BluetoothSocket btSocket;
    private final InputStream inStream;
    private final OutputStream outStream;

    public ConnectedThread(BluetoothSocket pbtSocket) {

      this.btSocket = pbtSocket;
      InputStream tmpIn = null;
      OutputStream tmpOut = null;

      // Get the input and output streams, using temp objects
      // because member streams are final
      try {
        tmpIn = pbtSocket.getInputStream();
        tmpOut = pbtSocket.getOutputStream();
      } catch (IOException e) { }

      // If getting a stream threw, that stream stays null.
      inStream = tmpIn;
      outStream = tmpOut;

      System.out.println("SUCCESS! BT Connected...");

      // Set some global flag variables
      Global.btConnected = true;

      // Remember that a device was connected
      // for next time the app is loaded.
      SharedPreferences.Editor editor = Global.prefs.edit();
      // The "1" flag is saved for the next app launch and mirrored in
      // Global.previousDeviceConnection.
      editor.putString("PREVIOUS_DEVICE_CONNECTION", "1");
      editor.apply();
      Global.previousDeviceConnection = 1;

    }

  //-----------------------------------------------------------
  // Read bytes into lines; ':' starts a new line, CR/LF ends it
  //-----------------------------------------------------------
  public void run() {

    // A ':' discards whatever was gathered and restarts the line with ':'. CR or LF hands the
    // current text to parseOutput. For example, the bytes x x : A B , 1 CR LF give ":AB,1" at CR,
    // and the empty line at LF is skipped, since RxData throws on an empty message.
    int num ;            // byte read from the stream
    char ch ;
    String line = "" ;

    while(true) {
      try {
        num = inStream.read() ;
        // A -1 (end of stream) ends the loop, as an IOException does.
        if (num != -1) {
          ch = (char)num ;
          if ((ch != '\r') && (ch != '\n')) {
	            if (ch == ':') {
                  line = ":" ;
                } else {
                  line = line + ch ;
                  // Global.heart_beat is reset to 0 on every ordinary character received.
                  Global.heart_beat=0;
                }
	      } else {

            if (! line.equals("")) parseOutput(line) ;

            line = "" ;

          }
        } else break;
      } catch (IOException e) {
        // This is reached when cancel closes the stream or the link drops. After that, isAlive
        // turns false and manageConnectedSocket returns.
        break;
      }
    }

  }

  /**
   * The first close that throws skips the closes after it.
   */
  public void cancel() {
    try {
        inStream.close() ;
        outStream.close() ;
        btSocket.close() ;
    } catch (IOException e) {}
    }
  }

}
