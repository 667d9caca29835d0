/*
 * Listens for Bluetooth RFCOMM connections under a fixed service UUID and forwards their text to
 * the Voxnet link. Each accepted connection reads newline-ended lines and passes every line to
 * VoxnetTask.sendAction. The listener starts only if a Bluetooth adapter exists and is enabled
 * when the constructor runs; nothing starts it later.
 */
package dalnomex.voxnet;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.UUID;

public class VoxnetWearServer {
    private UUID                MY_UUID = UUID.fromString("7ffbb2d9-e594-419b-93fd-cc2bd63a095a");
    private VoxnetTask          voxnetTask = null;
    private BluetoothAdapter    mBluetoothAdapter = null;

    public VoxnetWearServer(VoxnetTask voxnetTask) {
        this.voxnetTask = voxnetTask;

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            new AcceptThread();
        }
    }

    /**
     * Accept loop that runs until it is cancelled or accept throws; each accepted socket gets its
     * own ConnectedThread, so several peers can send at once.
     */
    private class AcceptThread extends AsyncTask<Void, Void, Void> {
        private BluetoothServerSocket mmServerSocket;

        public AcceptThread() {
            try {
                mmServerSocket = mBluetoothAdapter.listenUsingRfcommWithServiceRecord("Voxnet Wear Server", MY_UUID);
            } catch (IOException e) {
                mmServerSocket = null;
            }
            if (mmServerSocket != null) {
                // From Honeycomb on, execute() runs tasks one at a time, which would hold every
                // ConnectedThread behind this endless accept loop; the thread pool lets them run
                // together.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                    executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    execute();
                }
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            BluetoothSocket socket;
            while (!isCancelled()) {
                try {
                    socket = mmServerSocket.accept();
                } catch (IOException e) {
                    break; // the server socket is closed or broken, so every later accept fails too
                }
                if (socket != null) {
                    new ConnectedThread(socket);
                }
            }
            return null;
        }
    }

    /**
     * Reads one peer's bytes in chunks of up to 1024 and splits them at '\n'. The newline is not
     * forwarded, and bytes after the last newline wait in lineBuffer for the next chunk.
     */
    private class ConnectedThread extends AsyncTask<Void, Void, Void> {
        private InputStream         mmInStream;
        private BluetoothSocket     mmSocket;
        ByteBuffer  lineBuffer = ByteBuffer.allocate(256);

        public ConnectedThread (BluetoothSocket socket) {
            mmSocket = socket;
            try {
                mmInStream = mmSocket.getInputStream();
            } catch (IOException e) {
                mmInStream = null;
            }
            if (mmInStream != null) {
                // Uses the same executor choice as the accept loop, so connections do not wait on
                // each other.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                    executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    execute();
                }
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            byte[] buffer = new byte[1024];
            int bytes;

            try {
                while (mmSocket.isConnected()) {
                    bytes = mmInStream.read(buffer);
                    for (int i = 0; i < bytes; ++i) {
                        if (buffer[i] == '\n') {
                            String str = new String(lineBuffer.array(), 0, lineBuffer.position(), "UTF-8");
                            voxnetTask.sendAction(str);
                            lineBuffer.clear();
                        } else {
                            lineBuffer.put(buffer[i]);
                        }
                    }
                }
                // Closed both after the loop ends and after a read error, so the connection is
                // released either way.
                mmSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    mmSocket.close();
                } catch (IOException ee) {
                }
            }
            return null;
        }
    }
}
