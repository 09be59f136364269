package app.ads;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import bluetooth.BluetoothConnection;
import bluetooth.ClassicBluetooth;

import java.util.UUID;

public class BluetoothConstants {
    public static final UUID SPP_UUID = new UUID(20120901L, 20230859L);

    public static class BluetoothManager implements app.BluetoothController.ConnectionCallback {
        private boolean started = false;
        private int mode = 0;
        private boolean connectedFlag = false;
        private ClassicBluetooth briefBluetooth = new ClassicBluetooth(this);
        private GameConnection sppBackend = new GameConnection();

        public BluetoothManager() {
        }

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
            BluetoothAdapter adp = briefBluetooth.adapter;
            if (adp != null) return adp.isEnabled();
            return false;
        }

        public synchronized boolean isConnected() {
            if (!started) {
                return false;
            }
            if (mode == 2) {
                return false;
            }
            BluetoothConnection connection = briefBluetooth.connection;
            return connection != null ? connection.isConnected() : false;
        }

        public void release() {
            setStarted(false);
            if (briefBluetooth != null) {
                briefBluetooth.disconnect();
            }
            if (sppBackend != null) {
                sppBackend.stop();
            }
        }

        public int connect(Activity activity) {

            if (!isAdapterReady()) {
                return 1;
            }
            briefBluetooth.openBluetoothScreen(activity, 2, null);
            return 0;
        }

        // mode 1 uses the classic Bluetooth link, mode 2 the game connection
        public synchronized boolean isConnectedDevice() {
            if (!started) {
                return false;
            }

            if (mode == 1) {
                if (briefBluetooth.connection != null) {
                    return briefBluetooth.hasReceivedMessages();
                }
            }
            if (mode == 2) {
                return this.sppBackend.hasQueuedMoves();
            }
            return false;
        }

        public synchronized boolean send(String message) {
            if (!started) {
                return false;
            }
            if (mode == 1) {
                if (briefBluetooth.connection != null) {
                    return briefBluetooth.hasMessageFrom(message);
                }
            }
            if (mode == 2) {
                return this.sppBackend.hasPendingCommand(message);
            }
            return false;
        }

        public synchronized String receive(String message) {
            if (!started) {
                return null;
            }
            if (mode == 1) {
                if (briefBluetooth.connection != null) {
                    return briefBluetooth.takeMessageFrom(message);
                }
            }
            if (mode == 2) {
                return this.sppBackend.takeCommandResult(message);
            }
            return null;
        }

        public synchronized void write(String positions, String coinIdentity) {
            if (!started) {
                return;
            }
            if (mode == 2) {
                this.sppBackend.enqueueMoves(positions + "|" + coinIdentity);
            }
        }

        public int startServer(Activity activity, Class<?> backClass) {
            if (!isAdapterReady()) {
                return 1;
            }
            briefBluetooth.openBluetoothScreen(activity, 1, backClass);
            return 0;
        }

        public void sendMessage(String dice, String perco) {
            if (mode == 1) {
                briefBluetooth.sendMessage(dice + "|" + perco);

            } else if (mode == 2) {
                sppBackend.sendCommand(dice + "|" + perco);

            }
        }

        public synchronized void setStarted(boolean started) {
            this.started = started;
        }


        public int startModeOne(Activity activity) {
            mode = 1;
            briefBluetooth.init();
            briefBluetooth.enableBluetooth(activity);
            return 0;
        }



        public int startModeTwo() {
            mode = 2;
            sppBackend.startPolling();
            setStarted(true);
            connectedFlag = true;
            return 0;
        }

        public int getStateOne() {
            return sppBackend.getNop();
        }

        public int getStateTwo() {
            return sppBackend.getResult();
        }

        public int getStateThree() {
            return sppBackend.getTime();
        }

        public void configure(int s, int finalE) {
            sppBackend.setPosition(s, finalE);
           }

        public void configureAll(int opp1, int me, int opp2) {
            sppBackend.configure(opp1, me, opp2);
        }

        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (briefBluetooth != null)
                briefBluetooth.onActivityResult(requestCode, resultCode, data);
        }

        public void pause() {
            if (mode == 2) {
                sppBackend.pause();
            }
        }

        public void resume(Activity activity) {
            briefBluetooth.setActivity(activity);
        }

        public void resumeTwo() {
            if (mode == 2) {
                sppBackend.resume();
            }
        }
    }

}
