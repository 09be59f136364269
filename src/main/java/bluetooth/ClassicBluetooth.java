/*
 * Wraps a Bluetooth link for an Android activity, exchanging text messages framed as
 * "header|payload" and ended by "~". The caller constructs it with a callback, calls init to get
 * the adapter, and calls setActivity so toasts can show. enableBluetooth then either creates the
 * connection or asks the user to turn Bluetooth on. openBluetoothScreen starts a device picker
 * whose result, routed through onActivityResult, connects to the chosen device. The connection
 * reports back through the handler, which fills the shared message buffer that the take and has
 * methods read under the object lock.
 */
package bluetooth;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.BluetoothController.ConnectionCallback;

import java.util.ArrayList;

public class ClassicBluetooth
{

  /**
   * The what codes the handler switches on for messages sent by the connection.
   */
  private  final int MESSAGE_STATE_CHANGE =1 ;
  private  final int MESSAGE_READ =2 ;
  private  final int MESSAGE_WRITE = 3;
  private  final int MESSAGE_DEVICE_NAME = 4;




  /**
   * Used only to show toasts; while it is null, showToast shows nothing.
   */
  private Activity activity =null;


  private String deviceName =null;


  public BluetoothAdapter adapter = null;



  /**
   * Stays null until createConnection runs after Bluetooth is found enabled or the enable request
   * succeeds.
   */
  public BluetoothConnection connection = null;



  /**
   * Holds each received message without its "~" terminator, oldest first; every access goes
   * through a synchronized method.
   */
  private  ArrayList<String> receivedMessages = new ArrayList<>();

  /** What came after the last "~" of the reads so far: a message that a later read completes. */
  private String pendingData = "";

  private void requestBluetoothPermissions(Activity activity)
  {
    try
    {
      // The request happens when any one of the three
      // permissions is missing. It happens only on API 31 or later, and any exception is swallowed
      // so callers carry on.
      if  ((ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT)==PackageManager.PERMISSION_DENIED) ||
           (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_ADVERTISE)==PackageManager.PERMISSION_DENIED) ||
           (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN)==PackageManager.PERMISSION_DENIED) )
      {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
          String permission[] = {Manifest.permission.BLUETOOTH_CONNECT , Manifest.permission.BLUETOOTH_ADVERTISE,  Manifest.permission.BLUETOOTH_SCAN};
          ActivityCompat.requestPermissions(activity, permission, 2371);
        }
      }
    }
    catch (Exception e)
    {
    }
  }



  /**
   * Any id other than 1 to 3 shows "ERROR"; the toast is posted to the UI thread because callers
   * may run elsewhere.
   */
  private  void showToast(int toastId)
  {
    String text = "ERROR";

    if (toastId==1) text = "Bluetooth no encontrado";
    if (toastId==2) text = "Bluetooth sin conexión";
    if (toastId==3) text = "Bluetooth no disponible";


    final String ftext = text;
    if (activity==null) return;



    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(activity, ftext, Toast.LENGTH_LONG).show();
      }
    });


  }


  /**
   * Splitting on "~" turns one read into several messages and drops empty pieces: "A|1~B|2~"
   * stores "A|1" and "B|2". A message split across reads ("A|" then "1~") is stored whole.
   */
  private synchronized  void storeReceivedData(String data)
  {


    if (data == null) return;



    //Store each message separately
    data = pendingData + data;
    pendingData = data.substring(data.lastIndexOf('~') + 1);
    data = data.substring(0, data.length() - pendingData.length());

    String rec[] = data.split("~");
    if (rec==null) return;

    for (int j=0;j<rec.length;j++)
    {
      if (rec[j]!=null) if (rec[j].length()>0 )
      {
        receivedMessages.add(rec[j]);

      }
    }

  }



  private void requestDiscoverable(Activity activity)
  {
    requestBluetoothPermissions(activity);
    try {
      // Asks only when not already connectable and discoverable; the request is for 300 seconds.
      if (adapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE)
      {
        Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
        activity.startActivity(discoverableIntent);
      }
    }
    catch (Exception e)
    {
    }
  }

  private final  Handler handler = new Handler()
  {
    @Override
    public void handleMessage(Message msg)
    {


      switch (msg.what)
      {

        case MESSAGE_STATE_CHANGE:

          // arg1 carries the connection state reported by the connection
          switch (msg.arg1)
          {

            case 0:
            case 1:
            case 2:
              callback.setStarted(false);
              break;


            // State 3 is the same state sendMessage requires before writing. Stale messages are
            // cleared before the callback is told the link started.
            case 3:
              clearReceivedMessages();
              callback.setStarted(true);
              break;
          }


          break;



        case MESSAGE_WRITE:

          byte[] writeBuf = (byte[]) msg.obj;
          String writeMessage = new String(writeBuf);


          break;


        case MESSAGE_READ:

          byte[] readBuf = (byte[]) msg.obj;
          // Only the first arg1 bytes of the buffer are valid. The bytes are decoded with the
          // platform default charset.
          String readMessage = new String(readBuf, 0, msg.arg1);

          storeReceivedData(readMessage);


          break;



        case MESSAGE_DEVICE_NAME:


          Bundle data = msg.getData();
          deviceName = data.getString("device_name");
          break;




      }
    }
  };
  /**
   * openType 1 starts the given activity with request code 1, and its result returns through
   * onActivityResult. openType 2 asks for discoverability; other values do nothing.
   */
  public void openBluetoothScreen(Activity activity, int openType, Class<?> theActivity)
  {
    switch (openType)
    {
      case 1:
        Intent openBT = new Intent(activity, theActivity);
        activity.startActivityForResult(openBT, 1);
        break;

      case 2:
        requestDiscoverable(activity);
        break;
    }
  }
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    switch (requestCode)
    {

      // device picked in the device list screen
      case 1:

        if (resultCode == Activity.RESULT_OK)
        {
          Bundle extras = data.getExtras();
          // The picked address arrives in the "device_address" extra. If no connection exists yet,
          // the pick is dropped.
          String address = extras.getString("device_address");
          BluetoothDevice device = adapter.getRemoteDevice(address);
          if (device!=null)
          {
            if (connection!=null)
            {
              connection.connect(device);
            }
          }
        }

        break;


      // answer to the request to enable Bluetooth
      case 2:

        if (resultCode == Activity.RESULT_OK)
        {
          // This path creates a new connection without checking for an existing one, unlike
          // enableBluetooth.
          createConnection();
        }
        else
        {
          showToast(3);
          cleanup();
        }

        break;


    }


  }

  ConnectionCallback callback;
  public  ClassicBluetooth(ConnectionCallback callback) {
    this.callback=callback;
  }


  public void init()
  {
    // A null adapter means the device has no Bluetooth; later enableBluetooth calls then return at
    // once.
    adapter = BluetoothAdapter.getDefaultAdapter();

    clearReceivedMessages();
    if (adapter == null)
    {
      showToast(1);
      cleanup();
    }
  }

  public void enableBluetooth(Activity activity)
  {

    if (adapter==null) return;


    requestBluetoothPermissions(activity);

    if (!(adapter.isEnabled()))
    {
      try
      {
        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // Request code 2 sends the user's answer to onActivityResult, which creates the connection
        // on RESULT_OK.
        activity.startActivityForResult(enableIntent, 2);
      }
      catch (Exception E)
      {
        showToast(1);
      }
    }
    else
    {
      if (connection==null)
      {
        createConnection();
      }
    }


  }
  public synchronized void clearReceivedMessages()
  {
    receivedMessages.clear();
    pendingData = "";
  }

  public synchronized boolean hasReceivedMessages()
  {
    if  (receivedMessages.size()==0) return  false;
    return  true;
  }


  public synchronized boolean hasMessageFrom(String header)
  {


    if (receivedMessages.size()==0) return  false;



    header.length();


    for (int i=0;i<receivedMessages.size();i++)
    {
      // The "|" must follow the header, so header "T" does not match "TX|5".
      if (receivedMessages.get(i).startsWith(header+"|"))
      {
        return  true;
      }
    }

    return  false;
  }


  public synchronized String takeMessageFrom(String header)
  {
    int headerLen;


    if (receivedMessages.size()==0) return  null;



    // The +1 skips the "|": for header "TEMP" and stored "TEMP|25", headerLen is 5 and the result
    // is "25".
    headerLen=header.length()+1;


    for (int i=0;i<receivedMessages.size();i++)
    {
      if (receivedMessages.get(i).startsWith(header+"|"))
      {
        String result= new String(receivedMessages.get(i).substring(headerLen));

        // Only the first match is removed, so repeated messages with one header come out in
        // arrival order.
        receivedMessages.remove(i);
        return result;
      }
    }
    return  null;
  }


  public void sendMessage(String msj)
  {


    // Nothing is sent unless the connection reports state 3, the same state the handler treats as
    // started.
    if (connection == null || connection.getState() != 3)
    {
      showToast(2);
      return;
    }

    if (msj.length()>0)
    {
      // The "~" terminator is what storeReceivedData splits on at the other end. An empty message
      // is never sent.
      byte[] send = (msj+"~").getBytes();
      connection.write(send);
    }
  }

  private void cleanup()
  {

  }

  private void createConnection()
  {
    // Passing the handler lets the connection report state, reads and device name back to this
    // object.
    connection = new BluetoothConnection(handler);
  }


  public void disconnect()
  {


    // The connection object is kept after stop, so enableBluetooth will not create another one.
    if (connection!=null) connection.stop();

  }


  public void setActivity(Activity activity) {
    this.activity=activity;
  }
}
