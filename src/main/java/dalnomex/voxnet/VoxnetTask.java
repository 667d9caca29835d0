/*
 * Keeps a TCP text link to a Voxnet server on port 11224 and routes its lines to menu window
 * parsers. The server address comes from discovery, or is set by hand. A receive thread connects,
 * splits incoming bytes into newline-ended lines and posts each one to a main-looper handler,
 * which hands it to every VoxnetParser. Outgoing actions go through a background handler thread
 * that writes each one with a newline appended. Each received line restarts a watchdog that sends
 * echo_alive every second and closes the socket after four seconds without a line, so the receive
 * thread reconnects. The constructor only builds the receive thread, so start() must be called to
 * connect; cancel(), pause() and resume() stop, suspend and revive the link and the watchdog.
 */
package dalnomex.voxnet;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class VoxnetTask {
    private SocketChannel   socket = null;
    private VoxnetDiscover  voxnetDiscover = null;

    private List<VoxnetParser> parserList = null;

    private String          manualIp = "";

    /**
     * Cleared by cancel() to end the receive loop and set again by start(); the loop checks it
     * between steps, so it stops only once the current step returns.
     */
    private boolean         running = true;
    private boolean         connected = true;
    /**
     * While set, the receive loop idles in 100 ms steps at its top and received lines no longer
     * restart the watchdog.
     */
    private boolean         paused = false;

    private RxThread        rxThread = null;
    private RxHandler       rxHandler = null;
    private TxHandler       txHandler = null;

    private static final int     MSG_CONNECTING = 1;
    private static final int     MSG_CONNECTED = 2;
    private static final int     MSG_NOT_CONNECTED = 3;
    private static final int     MSG_DISCONNECTED = 4;
    private static final int     MSG_STRING = 5;

    /**
     * Built with no looper argument, so it posts to the looper of the thread that constructs this
     * object.
     */
    private Handler         scrollHandler = new Handler();
    /**
     * Latest pending paging request, kept so a newer scroll position can remove it before it runs.
     */
    private Runnable        scrollFunc = null;

    //watchdog long timer
    private EchoAliveTask   echoAliveTask = null;
    private LinkTimeoutTask linkTimeoutTask = null;
    /**
     * Shared by both watchdog tasks; restartWatchdog creates it when needed, and pause() and
     * cancel() cancel and drop it.
     */
    private Timer           watchdogTimer = null;

    Runnable runRxThread = new Runnable() {
        @Override
        public void run() {
            // Both buffers are reused across reconnects; line_buffer can grow and then stays at
            // its larger size.
            ByteBuffer  input_buffer = ByteBuffer.allocate(2048);
            ByteBuffer  line_buffer = ByteBuffer.allocate(2048);

            while (running) {
                if (paused) {
                    SystemClock.sleep(100);
                    continue;
                }
                rxHandler.sendEmptyMessage(MSG_CONNECTING);
                String address = manualIp;
                if (address.isEmpty()) {
                    // Up to five discovery attempts one second apart, so about five seconds pass
                    // before giving up.
                    for (int wait_time = 5; running && address.contentEquals("") && wait_time > 0; --wait_time) {
                        address = voxnetDiscover.doDiscover(11224);
                        if (!address.contentEquals("")) {
                            break;
                        }
                        SystemClock.sleep(1000);
                    }
                    // Discovery failed, so this reports it and ends the thread; only start() or
                    // setManualIp() starts a new one.
                    if (running && address.contentEquals("")) {
                        rxHandler.sendEmptyMessage(MSG_NOT_CONNECTED);
                        return;
                    }
                }
                if (running && !address.contentEquals("")) {
                    try {
                        socket = SocketChannel.open();
                        socket.connect(new InetSocketAddress(address, 11224));
                        rxHandler.sendEmptyMessage(MSG_CONNECTED);
                        connected = true;
                        // Asks for an echo and a fresh menu as soon as the link is up.
                        refreshMenu();
                        while (running && connected) {
                            input_buffer.clear();
                            // A negative count means the server closed the stream; bytes already
                            // in the buffer are still parsed before the inner loop ends.
                            if (socket.read(input_buffer) < 0) {
                                connected = false;
                            }
                            input_buffer.flip();
                            while (input_buffer.remaining() > 0) {
                                byte b = input_buffer.get();
                                if (b == '\n') {
                                    line_buffer.put((byte) 0); // terminate string
                                    String str = new String(line_buffer.array(), 0, line_buffer.position(), "UTF-8");
                                    // Any line containing keep_alive is answered with keep_alive.
                                    if (str.contains("keep_alive")) {
                                        sendAction("keep_alive");
                                    }
                                    // Locked so it cannot run between the steps of pause(), which
                                    // cancels the timer under the same lock.
                                    synchronized (VoxnetTask.this) {
                                        if (!paused) {
                                            restartWatchdog();
                                        }
                                    }
                                    Message msg = rxHandler.obtainMessage();
                                    msg.what = MSG_STRING;
                                    msg.obj = str;
                                    rxHandler.sendMessage(msg);
                                    line_buffer.clear();
                                } else {
                                    // Doubles the buffer when fewer than two bytes are left,
                                    // keeping room for this byte and the zero terminator; for
                                    // example a 2048-byte buffer holding 2047 bytes becomes 4096
                                    // bytes with those 2047 copied over.
                                    if (line_buffer.remaining() < 2) {
                                        line_buffer = ByteBuffer.allocate(line_buffer.capacity() * 2).put((ByteBuffer) line_buffer.flip());
                                    }
                                    line_buffer.put(b);
                                }
                            }
                        }
                    } catch (NotYetConnectedException e) {
                        Log.d("VOXNET_TASK", "Socket connection error");
                    } catch (IOException e) {
                        Log.d("VOXNET_TASK", "Socket io error");
                    } finally {
                        Log.d("VOXNET_TASK", "Connection failed!");
                        try {
                            if (socket != null) {
                                socket.close();
                                socket = null;
                            }
                        } catch (IOException ee) {
                        }
                    }
                    if (running) { // a refused or ended link is tried again a second later, not at once
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }
        }
    };

    /**
     * Restarts the link with a new address; an empty string switches back to discovery. cancel()
     * joins the old receive thread first, so only the new thread uses the address.
     */
    public void setManualIp(String ip) {
        cancel();
        manualIp = ip;
        start();
    }

    /**
     * Queues the action for the transmit thread and returns at once; empty actions are dropped.
     * onActionSent runs on the caller's thread right after queuing, before the write happens.
     */
    public void sendAction(String action) {
        if (!action.equals("")) {
            Message msg = txHandler.obtainMessage();
            msg.what = MSG_STRING;
            msg.obj = action;
            txHandler.sendMessage(msg);
            onActionSent(action);
        }
    }

    public void refreshMenu() {
        sendAction("echo_alive");
        sendAction("menu:refresh");
    }

    /**
     * Replaces both watchdog tasks: echo_alive every second starting after one second, and a link
     * timeout first due after four seconds. Each received line calls this, so the timeout fires
     * only when no line arrives for four seconds; then it repeats every second.
     */
    private synchronized void restartWatchdog() {
        if (watchdogTimer == null) {
            watchdogTimer = new Timer();
        }
        if (echoAliveTask != null) {
            echoAliveTask.cancel();
        }
        echoAliveTask = new EchoAliveTask();
        watchdogTimer.schedule(echoAliveTask, 1000L, 1000L);

        if (linkTimeoutTask != null) {
            linkTimeoutTask.cancel();
        }
        linkTimeoutTask = new LinkTimeoutTask();
        watchdogTimer.schedule(linkTimeoutTask, 4000L, 1000L);
    }

    /**
     * Starts the transmit thread, whose constructor also sets txHandler, and builds the receive
     * thread without starting it.
     */
    public VoxnetTask(VoxnetDiscover voxnetDiscover) {
        this.voxnetDiscover = voxnetDiscover;
        parserList = new ArrayList<>();
        new TxThread("TxThread");
        rxThread = new RxThread(runRxThread);

    }

    /**
     * Empty hooks for subclasses, run on the main looper through RxHandler: false while
     * connecting, true once the socket connects; the other hooks report a failed discovery and a
     * disconnect.
     */
    public void onConnectionChanged(boolean connected) {
    }
    public void onConnectionFailed() {
    }
    public void onDisconnect() {
    }
    public void onActionSent(String action) {
    }

    /**
     * A window joins the parser that already holds its name, otherwise a new parser is made, so
     * windows sharing a name get the same updates.
     */
    public void addWindow(String name, VoxnetParser.Window window) {
        for (VoxnetParser parser : parserList) {
            if (parser.isWindow(name)) {
                parser.addWindow(window);
                return;
            }
        }
        VoxnetParser parser = new VoxnetParser(name);
        parser.addWindow(window);
        parserList.add(parser);
    }

    class TxHandler extends Handler {
        public TxHandler (Looper l) {
            super(l);
        }

        @Override
        public void handleMessage(Message msg) {
            SocketChannel socket = VoxnetTask.this.socket; // read once: the receive thread may clear it
            // Writes only while the socket is connected; actions queued without a link are
            // discarded.
            if (msg.what == MSG_STRING && socket != null && socket.isConnected()) {
                String action = (String)msg.obj;
                try {
                    // The newline marks the end of each action for the server.
                    ByteBuffer buf = ByteBuffer.wrap((action+"\n").getBytes("UTF-8"));
                    if (socket != null) {
                        try {
                            socket.write(buf);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Handler thread for writes; start() in the constructor runs the looper so getLooper() can
     * return it, and txHandler is set before construction ends.
     */
    private class TxThread extends HandlerThread {
        public TxThread (String name) {
            super(name);
            start();
            txHandler = new TxHandler(getLooper());
        }
        @Override
        public void run() {
            // Lowers the thread's priority before the looper loop begins.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            super.run();
        }
    }

    /**
     * Bound to the main looper, so the connection hooks and parser updates run on the UI thread.
     */
    class RxHandler extends Handler {
        public RxHandler (Looper l) {
            super(l);
        }
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_CONNECTING) {
                onConnectionChanged(false);
            } else if (msg.what == MSG_CONNECTED) {
                onConnectionChanged(true);
            } else if (msg.what == MSG_NOT_CONNECTED) {
                onConnectionFailed();
            } else if (msg.what == MSG_DISCONNECTED) {
                onDisconnect();
            } else if (msg.what == MSG_STRING) {
                for (VoxnetParser parser : parserList) {
                    parser.updateWindow((String)msg.obj);
                }
            }
        }
    }

    /**
     * Each constructor points rxHandler at a new main-looper handler; the Runnable form is started
     * later by start().
     */
    private class RxThread extends Thread {
        public RxThread (Runnable r) {
            super(r);
            rxHandler = new RxHandler(Looper.getMainLooper());
        }
        public RxThread (String name) {
            super(name);
            rxHandler = new RxHandler(Looper.getMainLooper());
            start();
        }
    }

    private class EchoAliveTask extends TimerTask {
        @Override
        public void run() {
            sendAction("echo_alive");
        }
    }
    /**
     * Closing the socket makes the blocked read fail, and clearing connected ends the inner loop,
     * so the receive thread reconnects after its one-second wait.
     */
    private class LinkTimeoutTask  extends TimerTask {
        @Override
        public void run() {
            SocketChannel socket = VoxnetTask.this.socket; // read once: the receive thread may clear it
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            connected = false;
        }
    }

    /**
     * Stops the watchdog so the link is not timed out while paused. The receive loop reads paused
     * only at its top, so a live connection keeps being read until it ends.
     */
    public synchronized void pause() {
        paused = true;

        if (watchdogTimer != null) {
            watchdogTimer.cancel();
            watchdogTimer = null;
        }
        if (echoAliveTask != null) {
            echoAliveTask.cancel();
            echoAliveTask = null;
        }
        if (linkTimeoutTask != null) {
            linkTimeoutTask.cancel();
            linkTimeoutTask = null;
        }
    }

    /**
     * Clears paused, pings the server and restarts the watchdog, so a dead link is found within
     * four seconds.
     */
    public void resume() {
        paused = false;
        sendAction("echo_alive");
        restartWatchdog();
    }

    /**
     * Stops the receive thread and waits for it to finish; interrupting it aborts a blocked
     * channel read, since SocketChannel is interruptible. The watchdog timer is cancelled too, but
     * paused keeps its value.
     */
    public void cancel() {
        running = false;
        try {
            rxThread.interrupt();
            rxThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        connected = false;
        if (watchdogTimer != null) {
            watchdogTimer.cancel();
            watchdogTimer = null;
        }
    }

    /**
     * running is set before the new thread starts, so its loop does not exit at once.
     */
    public void start() {
        running = true;
        rxThread.interrupt();
        rxThread = new RxThread(runRxThread);
        rxThread.start();
    }

    public void setAdapterViewScrollListener(AbsListView absListView, final String window) {
        absListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int lastVisibleItem;
            private int scrollState;
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                this.scrollState = scrollState;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Acts only when the first visible item changes during an active scroll;
                // idle-state changes are not sent.
                if (firstVisibleItem != lastVisibleItem) {
                    if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        if (scrollFunc != null) {
                            scrollHandler.removeCallbacks(scrollFunc);
                        }
                        scrollFunc = new Runnable() {
                            @Override
                            public void run() {
                                sendAction("menu:paging:"+window+":"+firstVisibleItem);
                            }
                        };
                        // Removing the earlier request before posting at the front of the queue
                        // leaves at most one paging request waiting; for example scrolling from
                        // item 3 to 7 ends with menu:paging:<window>:7 being sent.
                        scrollHandler.postAtFrontOfQueue(scrollFunc);
                    }
                    lastVisibleItem = firstVisibleItem;
                }
            }
        });
    }

    /**
     * Short clicks send the item's action only for action-type items. Long clicks send
     * popup_action for any item, which sendAction drops when empty, and return true to consume the
     * event.
     */
    public void setAdapterViewClickListener(final AdapterView<?> adapterView) {
        adapterView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                VoxnetMenu.Item item = (VoxnetMenu.Item)adapterView.getItemAtPosition(index);
                if (item.type == VoxnetMenu.Type.action) {
                    sendAction(item.action);
                }
            }
        });
        adapterView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int index, long id) {
                VoxnetMenu.Item item = (VoxnetMenu.Item)adapterView.getItemAtPosition(index);
                sendAction(item.popup_action);
                return true;
            }
        });
    }
}
