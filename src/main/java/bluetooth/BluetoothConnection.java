/*
 * Classic RFCOMM transport under ClassicBluetooth, built like the service of the Android
 * BluetoothChat sample: an accept thread, a connect thread and a connected thread. It listens for
 * one incoming connection by itself, when made and again after a connection fails or drops, and
 * connects out on request, both on BluetoothConstants.SPP_UUID. It reports to the handler:
 * what=1 state (arg1 0 none, 1 listen, 2 connecting, 3 connected), what=2 read (obj = bytes,
 * arg1 = count), what=3 write (obj = bytes), what=4 device name (Bundle key "device_name").
 */
package bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import app.ads.BluetoothConstants;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class BluetoothConnection
{
  private static final int STATE_NONE = 0;
  private static final int STATE_LISTEN = 1;
  private static final int STATE_CONNECTING = 2;
  private static final int STATE_CONNECTED = 3;

  private static final int MESSAGE_STATE_CHANGE = 1;
  private static final int MESSAGE_READ = 2;
  private static final int MESSAGE_WRITE = 3;
  private static final int MESSAGE_DEVICE_NAME = 4;

  private final Handler handler;
  private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

  private int state = STATE_NONE;

  /** True while the current connection is the one this side made by connect(). */
  private boolean outgoing = false;

  private AcceptThread acceptThread = null;
  private ConnectThread connectThread = null;
  private ConnectedThread connectedThread = null;

  public BluetoothConnection(Handler handler)
  {
    this.handler = handler;
    listen();
  }

  public synchronized int getState() { return state; }

  /**
   * True on one peer only, the one that connected out: the game lets that side deal.
   */
  public synchronized boolean isConnected()
  {
    return state == STATE_CONNECTED && outgoing;
  }

  public synchronized void connect(BluetoothDevice device)
  {
    // Any listening goes on, so the other phone may still connect to this one first.
    cancel(connectThread);
    cancel(connectedThread);
    connectedThread = null;
    connectThread = new ConnectThread(device);
    connectThread.start();
    setState(STATE_CONNECTING);
  }

  public void write(byte[] out)
  {
    ConnectedThread thread;
    synchronized (this)
    {
      if (state != STATE_CONNECTED) return;
      thread = connectedThread;
    }
    thread.write(out);
  }

  public synchronized void stop()
  {
    cancelAll();
    outgoing = false;
    setState(STATE_NONE);
  }

  private void setState(int newState)
  {
    state = newState;
    handler.obtainMessage(MESSAGE_STATE_CHANGE, newState, -1).sendToTarget();
  }

  /** Waits for an incoming connection, dropping any other link. */
  private synchronized void listen()
  {
    cancel(connectThread);
    cancel(connectedThread);
    connectThread = null;
    connectedThread = null;
    outgoing = false;
    if (acceptThread == null)
    {
      acceptThread = new AcceptThread();
      acceptThread.start();
    }
    setState(STATE_LISTEN);
  }

  /** Called by the accept or the connect thread; a thread that was cancelled meanwhile is ignored. */
  private synchronized void connected(Thread from, BluetoothSocket socket, BluetoothDevice device)
  {
    if (from != acceptThread && from != connectThread)
    {
      close(socket);
      return;
    }
    outgoing = from == connectThread;
    if (outgoing) connectThread = null; // keeps its socket open
    cancelAll();

    connectedThread = new ConnectedThread(socket);
    connectedThread.start();

    Message msg = handler.obtainMessage(MESSAGE_DEVICE_NAME);
    Bundle bundle = new Bundle();
    bundle.putString("device_name", device != null ? device.getName() : null);
    msg.setData(bundle);
    handler.sendMessage(msg);

    setState(STATE_CONNECTED);
  }

  // A failed or dropped link goes back to listening, unless it was cancelled meanwhile.
  private synchronized void connectionFailed(Thread from) { if (from == connectThread) listen(); }

  private synchronized void connectionLost(Thread from) { if (from == connectedThread) listen(); }

  private void cancelAll()
  {
    cancel(acceptThread);
    cancel(connectThread);
    cancel(connectedThread);
    acceptThread = null;
    connectThread = null;
    connectedThread = null;
  }

  private static void cancel(LinkThread thread)
  {
    if (thread == null) return;
    // Closing unblocks accept, connect and read on a device; the interrupt does it on Robolectric,
    // whose server socket and piped streams do not wake on close.
    close(thread.link());
    if (thread != Thread.currentThread()) thread.interrupt();
  }

  private static void close(Closeable link)
  {
    try { if (link != null) link.close(); } catch (IOException e) { }
  }

  private abstract static class LinkThread extends Thread
  {
    LinkThread(String name)
    {
      super(name);
      setDaemon(true);
    }

    abstract Closeable link();
  }

  private class AcceptThread extends LinkThread
  {
    private BluetoothServerSocket serverSocket = null;

    AcceptThread()
    {
      super("BluetoothAccept");
      try
      {
        serverSocket = adapter.listenUsingRfcommWithServiceRecord("Brisca", BluetoothConstants.SPP_UUID);
      }
      catch (Exception e) // IOException, no adapter or no permission
      {
      }
    }

    Closeable link() { return serverSocket; }

    public void run()
    {
      if (serverSocket == null) return;
      BluetoothSocket socket;
      try
      {
        socket = serverSocket.accept();
      }
      catch (IOException e) // cancelled
      {
        return;
      }
      connected(this, socket, socket.getRemoteDevice());
    }
  }

  private class ConnectThread extends LinkThread
  {
    private final BluetoothDevice device;
    private BluetoothSocket socket = null;

    ConnectThread(BluetoothDevice device)
    {
      super("BluetoothConnect");
      this.device = device;
      try
      {
        socket = device.createRfcommSocketToServiceRecord(BluetoothConstants.SPP_UUID);
      }
      catch (Exception e)
      {
      }
    }

    Closeable link() { return socket; }

    public void run()
    {
      try { adapter.cancelDiscovery(); } catch (Exception e) { } // discovery slows connecting
      try
      {
        socket.connect();
      }
      catch (Exception e) // IOException, or no socket
      {
        close(socket);
        connectionFailed(this);
        return;
      }
      connected(this, socket, device);
    }
  }

  private class ConnectedThread extends LinkThread
  {
    private final BluetoothSocket socket;

    ConnectedThread(BluetoothSocket socket)
    {
      super("BluetoothConnected");
      this.socket = socket;
    }

    Closeable link() { return socket; }

    public void run()
    {
      byte[] buffer = new byte[1024];
      try
      {
        InputStream in = socket.getInputStream();
        int bytes;
        // Each read goes out as its own copy, because the handler reads it later on its thread.
        while ((bytes = in.read(buffer)) > 0)
        {
          handler.obtainMessage(MESSAGE_READ, bytes, -1, Arrays.copyOf(buffer, bytes)).sendToTarget();
        }
      }
      catch (IOException e) // dropped or cancelled
      {
      }
      connectionLost(this);
    }

    void write(byte[] out)
    {
      try
      {
        socket.getOutputStream().write(out);
        socket.getOutputStream().flush();
        handler.obtainMessage(MESSAGE_WRITE, -1, -1, out).sendToTarget();
      }
      catch (IOException e)
      {
      }
    }
  }
}
