package app;

/**
 * Holds the callback through which the Bluetooth link (bluetooth.ClassicBluetooth) tells its owner
 * whether the two-player link is up.
 */
public class BluetoothController {

    public interface ConnectionCallback {
        /** true when the link is connected, false when it is listening, connecting or stopped */
        void setStarted(boolean started);
    }
}
