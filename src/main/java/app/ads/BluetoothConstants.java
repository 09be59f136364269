/*
 * Holds a fixed serial-port UUID and a nested manager that routes status checks, message reads and
 * sends to one of two transports picked by an integer mode: a classic Bluetooth link (mode 1) or a
 * game connection (mode 2). startBluetooth selects mode 1 and asks to enable the adapter, while
 * startOnline selects mode 2, starts polling and sets the started flag. Most query methods return
 * false or null while started is false, and the synchronized methods read the shared started flag
 * and mode under the manager's lock. release clears the flag and stops both transports.
 */
package app.ads;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import bluetooth.BluetoothConnection;
import bluetooth.ClassicBluetooth;

import java.util.UUID;

public class BluetoothConstants {
    /**
     * Built from explicit most- and least-significant 64-bit halves, not parsed from a string.
     */
    public static final UUID SPP_UUID = new UUID(20120901L, 20230859L);

    public static class BluetoothManager implements app.BluetoothController.ConnectionCallback {
        private boolean started = false;
        /**
         * 0 means no transport has been chosen, so every mode-dependent method falls through to
         * its default (false, null or no action).
         */
        private int mode = 0;
        private boolean connectedFlag = false;
        /**
         * The manager passes itself as the callback, so the classic link reports connection events
         * back here.
         */
        private ClassicBluetooth classicBluetooth = new ClassicBluetooth(this);
        private GameConnection gameConnection = new GameConnection();

        public BluetoothManager() {
        }

        /**
         * Checks the system default adapter, unlike isAdapterReady, which asks the adapter held by
         * classicBluetooth.
         */
        public synchronized boolean isBluetoothEnabled() {

            BluetoothAdapter adp = BluetoothAdapter.getDefaultAdapter();
            if (adp != null && adp.isEnabled()) {
                return true;
            }
            return false;
        }

        public synchronized boolean isStarted() {
            return started;
        }

        public synchronized boolean isAdapterReady() {
            BluetoothAdapter adp = classicBluetooth.adapter;
            if (adp != null) return adp.isEnabled();
            return false;
        }

        public synchronized boolean isConnected() {
            if (!started) {
                return false;
            }
            // In mode 2 this reports false even when started, because only the classic link has a
            // connection object to check.
            if (mode == 2) {
                return false;
            }
            BluetoothConnection connection = classicBluetooth.connection;
            return connection != null ? connection.isConnected() : false;
        }

        public void release() {
            // Clearing started first makes the synchronized queries return false or null while the
            // transports are being torn down.
            setStarted(false);
            if (classicBluetooth != null) {
                classicBluetooth.disconnect();
            }
            if (gameConnection != null) {
                gameConnection.stop();
            }
        }

        /**
         * Returns 1 without opening anything if the adapter is not ready, otherwise 0; startServer
         * does the same but passes 1 and a back class instead of 2 and null.
         */
        public int connect(Activity activity) {

            if (!isAdapterReady()) {
                return 1;
            }
            classicBluetooth.openBluetoothScreen(activity, 2, null);
            return 0;
        }

        // mode 1 uses the classic Bluetooth link, mode 2 the game connection
        public synchronized boolean isConnectedDevice() {
            if (!started) {
                return false;
            }

            // In mode 1 with no connection yet, control falls past the mode 2 check and returns
            // false.
            if (mode == 1) {
                if (classicBluetooth.connection != null) {
                    return classicBluetooth.hasReceivedMessages();
                }
            }
            if (mode == 2) {
                return this.gameConnection.hasQueuedMoves();
            }
            return false;
        }

        /**
         * Nothing is transmitted here; it only reports whether a message or command matching
         * header is waiting, to be paired with receive.
         */
        public synchronized boolean send(String header) {
            if (!started) {
                return false;
            }
            if (mode == 1) {
                if (classicBluetooth.connection != null) {
                    return classicBluetooth.hasMessageFrom(header);
                }
            }
            if (mode == 2) {
                return this.gameConnection.hasPendingCommand(header);
            }
            return false;
        }

        /**
         * Takes the item that send reported, or returns null when not started, no transport is
         * chosen or there is no classic connection.
         */
        public synchronized String receive(String header) {
            if (!started) {
                return null;
            }
            if (mode == 1) {
                if (classicBluetooth.connection != null) {
                    return classicBluetooth.takeMessageFrom(header);
                }
            }
            if (mode == 2) {
                return this.gameConnection.takeCommandResult(header);
            }
            return null;
        }

        /**
         * Only mode 2 acts on this, and only once started; header and payload are joined with '|',
         * so "MOVE" and "3" become "MOVE|3".
         */
        public synchronized void write(String header, String payload) {
            if (!started) {
                return;
            }
            if (mode == 2) {
                this.gameConnection.enqueueMoves(header + "|" + payload);
            }
        }

        public int startServer(Activity activity, Class<?> backClass) {
            if (!isAdapterReady()) {
                return 1;
            }
            classicBluetooth.openBluetoothScreen(activity, 1, backClass);
            return 0;
        }

        /**
         * Unlike write, this does not check started, and it sends on whichever transport the mode
         * selects.
         */
        public void sendMessage(String header, String payload) {
            if (mode == 1) {
                classicBluetooth.sendMessage(header + "|" + payload);

            } else if (mode == 2) {
                gameConnection.sendCommand(header + "|" + payload);

            }
        }

        public synchronized void setStarted(boolean started) {
            this.started = started;
        }


        /**
         * Does not set started, so the queries stay false or null until setStarted(true) is
         * called.
         */
        public int startBluetooth(Activity activity) {
            mode = 1;
            classicBluetooth.init();
            classicBluetooth.enableBluetooth(activity);
            return 0;
        }



        /**
         * Mode is set before polling starts so mode-2 calls made afterwards reach the game
         * connection.
         */
        public int startOnline() {
            mode = 2;
            gameConnection.startPolling();
            setStarted(true);
            connectedFlag = true;
            return 0;
        }

        public int getNop() {
            return gameConnection.getNop();
        }

        public int getResult() {
            return gameConnection.getResult();
        }

        public int getTime() {
            return gameConnection.getTime();
        }

        public void configure(int points1, int points2) {
            gameConnection.setPosition(points1, points2);
           }

        public void configureAll(int sessionId, int gameId, int pollProfile) {
            gameConnection.configure(sessionId, gameId, pollProfile);
        }

        /**
         * Forwards activity results so classicBluetooth can handle the outcome of the screens it
         * opened.
         */
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (classicBluetooth != null)
                classicBluetooth.onActivityResult(requestCode, resultCode, data);
        }

        public void pause() {
            // Only the game connection is paused; in mode 1 this does nothing.
            if (mode == 2) {
                gameConnection.pause();
            }
        }

        public void resume(Activity activity) {
            // Updates the activity used by the classic link whatever the mode; resumeOnline
            // restarts only the game connection.
            classicBluetooth.setActivity(activity);
        }

        public void resumeOnline() {
            if (mode == 2) {
                gameConnection.resume();
            }
        }
    }

}
