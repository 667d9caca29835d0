/*
 * Sends newline-terminated text commands over a Bluetooth RFCOMM connection to the first bonded
 * device that accepts the service UUID. SendAction moves calls off the UI thread onto AsyncTask's
 * serial executor. It connects lazily through getBluetoothSocket and reuses the open socket for
 * later sends. Each successful send restarts a 5-second timer whose thread closes the socket and
 * clears mmSocket, so the next send after a pause reconnects.
 */
package dalnomex.voxnet.wear;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;
import android.os.Looper;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class VoxnetWearClient {

    // RFCOMM service record UUID
    private UUID MY_UUID = UUID.fromString("7ffbb2d9-e594-419b-93fd-cc2bd63a095a");
    /**
     * Null when the device has no Bluetooth, which getBluetoothSocket checks before using it.
     */
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Open connection shared by the sending thread and the hang-up timer thread; null means the
     * next send must connect first.
     */
    private BluetoothSocket mmSocket = null;

    private Timer hangUpTimer = null;

    // Constructor creates a new instance
    public VoxnetWearClient() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    }

    public BluetoothSocket getBluetoothSocket() {

        // Bonded devices are tried in set iteration order. A failed connect closes that socket, is
        // logged by the outer catch, and moves on to the next device. The result is null if the
        // adapter is missing or off, nothing is bonded, or every connect fails.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    try {
                        BluetoothSocket s = device.createRfcommSocketToServiceRecord(MY_UUID);
                        if (s != null) {
                            try {
                                s.connect();
                            } catch (IOException e) {
                                s.close();
                                throw e;
                            }
                            return s;
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return null;
    }

    public void SendAction(final String action) {
        // Connecting blocks, so a call from the UI thread is handed to a background thread, where
        // sends run one at a time in the order they were made.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    SendAction(action);
                }
            });
            return;
        }
        if (mmSocket == null)
            mmSocket = getBluetoothSocket();
        if (mmSocket != null) {
            try {
                OutputStream mmOutStream = mmSocket.getOutputStream();
                if (mmOutStream != null) {
                    // For example, "next" goes out as the bytes of "next" in the default charset
                    // followed by a single '\n'.
                    mmOutStream.write(action.getBytes());
                    mmOutStream.write('\n');
                    mmOutStream.flush();

                    // The timer restarts only after the write and the flush succeed.
                    restartHangUpTimer(5000);
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void restartHangUpTimer(int delay) {
        // Cancelling the old timer leaves only the latest schedule active, so the socket closes
        // 5000 ms after the last send rather than the first.
        if (hangUpTimer != null)
            hangUpTimer.cancel();
        hangUpTimer = new Timer();
        hangUpTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (mmSocket != null) {
                    try {
                        mmSocket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    mmSocket = null;
                }
            }
        }, delay);
    }
}
