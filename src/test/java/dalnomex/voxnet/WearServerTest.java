/*
 * Tests the Bluetooth server that accepts a watch. The adapter shadow records the server socket
 * the app listens on, so the test can connect a device to it and write lines into the socket's
 * input. Each newline-ended line is expected to reach the master as an action. Closing the server
 * socket is expected to end the accept thread.
 */
package dalnomex.voxnet;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** Robolectric's Bluetooth shadows stand for the watch; this one keeps the server socket it hands out. */
@Config(shadows = WearServerTest.RecordingBluetoothAdapter.class)
public class WearServerTest extends AppTestBase {

    @Implements(BluetoothAdapter.class)
    public static class RecordingBluetoothAdapter extends ShadowBluetoothAdapter {
        /**
         * Static so the test can reach the socket the app asked for; it holds the latest one
         * handed out.
         */
        static BluetoothServerSocket serverSocket;

        @Implementation
        @Override
        protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
            return serverSocket = super.listenUsingRfcommWithServiceRecord(name, uuid);
        }
    }

    @Test
    public void lineFromTheWatchConnectionReachesTheServerAsAction() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        startApp("Anna - Kitchen");
        // Connecting a device makes the app's waiting accept return this socket.
        BluetoothSocket socket = shadowOf(RecordingBluetoothAdapter.serverSocket)
                .deviceConnected(ShadowBluetoothDevice.newInstance("00:11:22:33:44:55"));
        // Bytes written to the feeder are what the app reads from the socket.
        OutputStream watch = shadowOf(socket).getInputStreamFeeder();
        watch.write("next\nroom:mute:toggle\n".getBytes());
        watch.flush();
        sent("next");
        sent("room:mute:toggle");

        RecordingBluetoothAdapter.serverSocket.close(); // the waiting accept takes one more link, then stops
        shadowOf(RecordingBluetoothAdapter.serverSocket).deviceConnected(ShadowBluetoothDevice.newInstance("00:11:22:33:44:66"));
        Thread.sleep(500);
        // Looks in every live thread's stack for a frame of the accept thread class; none may
        // remain after the 500 ms wait.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement frame : stack)
                assertFalse("accept loop still runs", frame.getClassName().endsWith("VoxnetWearServer$AcceptThread"));
    }
}
