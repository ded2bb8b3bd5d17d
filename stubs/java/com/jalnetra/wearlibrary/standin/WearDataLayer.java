package com.jalnetra.wearlibrary.standin;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * STAND-IN for the Wear data layer and the watches it reaches, which these machines lack. It
 * carries, in this process, byte messages and byte channels between the phone's side (one
 * listener: the app's Connection) and node objects that a host or a test drives as the watches.
 * Messages are fire and forget: one sent to a node that is not connected, or to a phone without
 * a listener, is dropped.
 */
public final class WearDataLayer {

    /** The phone's side: what the connected nodes send. Called on the sending node's thread. */
    public interface PhoneListener {
        void onMessageReceived(String nodeId, String path, byte[] data);

        /** A channel a node opened: its bytes arrive on fromNode, and toNode goes to it. */
        void onChannelOpened(String nodeId, String path, InputStream fromNode, OutputStream toNode);
    }

    /** A message as a node received it. */
    public static final class Message {
        public final String path;
        public final byte[] data;

        Message(String path, byte[] data) {
            this.path = path;
            this.data = data;
        }
    }

    /** A node's end of a channel. */
    public static final class Channel {
        /** What the phone writes. */
        public final InputStream in;
        /** What the phone reads. */
        public final OutputStream out;

        Channel(InputStream in, OutputStream out) {
            this.in = in;
            this.out = out;
        }
    }

    /** A connected watch. */
    public final class Node {
        public final String id;
        private final LinkedBlockingQueue<Message> received = new LinkedBlockingQueue<Message>();

        Node(String id) {
            this.id = id;
        }

        /** Sends a message to the phone; false when nothing listens there. */
        public boolean sendMessage(String path, byte[] data) {
            PhoneListener listener = getPhoneListener();
            if (listener == null || !isConnected(id)) {
                return false;
            }
            // The listener is called directly, before sendMessage returns, and gets a copy of the
            // data. The Wear data layer instead delivers messages asynchronously, and its send
            // hands back a Task rather than a boolean.
            listener.onMessageReceived(id, path, data.clone());
            return true;
        }

        /** Opens a channel to the phone; null when nothing listens there. */
        public Channel openChannel(String path) {
            PhoneListener listener = getPhoneListener();
            if (listener == null || !isConnected(id)) {
                return null;
            }
            Pipe toPhone = new Pipe();
            Pipe toNode = new Pipe();
            listener.onChannelOpened(id, path, toPhone.in, toNode.out);
            return new Channel(toNode.in, toPhone.out);
        }

        /** The next message the phone sent this node, waiting up to timeoutMillis; null if none came. */
        public Message poll(long timeoutMillis) throws InterruptedException {
            return received.poll(timeoutMillis, TimeUnit.MILLISECONDS);
        }

        /** The messages received and not yet taken. */
        public List<Message> takeReceived() {
            List<Message> messages = new ArrayList<Message>();
            received.drainTo(messages);
            return messages;
        }
    }

    private static WearDataLayer instance;

    private final Map<String, Node> nodes = new LinkedHashMap<String, Node>();
    private PhoneListener phoneListener;

    private WearDataLayer() {
    }

    /** The data layer of the device the context runs on (one for the process). */
    public static synchronized WearDataLayer get(Context context) {
        if (instance == null) {
            instance = new WearDataLayer();
        }
        return instance;
    }

    /** Forgets every node and the phone's listener (a fresh device). */
    public static synchronized void reset() {
        instance = null;
    }

    public synchronized void setPhoneListener(PhoneListener listener) {
        phoneListener = listener;
    }

    synchronized PhoneListener getPhoneListener() {
        return phoneListener;
    }

    /** A watch comes into reach; the same node when it already is. */
    public synchronized Node connectNode(String nodeId) {
        Node node = nodes.get(nodeId);
        if (node == null) {
            node = new Node(nodeId);
            nodes.put(nodeId, node);
        }
        return node;
    }

    public synchronized void disconnectNode(String nodeId) {
        nodes.remove(nodeId);
    }

    public synchronized boolean isConnected(String nodeId) {
        return nodes.containsKey(nodeId);
    }

    /** Sends a message from the phone to a node; false when the node is not connected. */
    public boolean sendMessage(String nodeId, String path, byte[] data) {
        Node node;
        synchronized (this) {
            node = nodes.get(nodeId);
        }
        if (node == null) {
            return false;
        }
        node.received.add(new Message(path, data.clone()));
        return true;
    }

    /** One direction of a channel: a bounded byte buffer between a writer and a reader thread. */
    private static final class Pipe {
        private final byte[] buffer = new byte[8192];
        private int start;
        private int count;
        private boolean writerClosed;
        private boolean readerClosed;

        final InputStream in = new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                synchronized (Pipe.this) {
                    if (len == 0) {
                        return 0;
                    }
                    while (count == 0 && !writerClosed && !readerClosed) {
                        waitOn();
                    }
                    if (count == 0) {
                        return -1;
                    }
                    int n = Math.min(len, count);
                    for (int i = 0; i < n; i++) {
                        b[off + i] = buffer[(start + i) % buffer.length];
                    }
                    start = (start + n) % buffer.length;
                    count -= n;
                    Pipe.this.notifyAll();
                    return n;
                }
            }

            @Override
            public void close() {
                synchronized (Pipe.this) {
                    readerClosed = true;
                    Pipe.this.notifyAll();
                }
            }
        };

        final OutputStream out = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                synchronized (Pipe.this) {
                    while (len > 0) {
                        if (writerClosed || readerClosed) {
                            throw new IOException("Channel closed");
                        }
                        if (count == buffer.length) {
                            waitOn();
                            continue;
                        }
                        int n = Math.min(len, buffer.length - count);
                        for (int i = 0; i < n; i++) {
                            buffer[(start + count + i) % buffer.length] = b[off + i];
                        }
                        count += n;
                        off += n;
                        len -= n;
                        Pipe.this.notifyAll();
                    }
                }
            }

            @Override
            public void close() {
                synchronized (Pipe.this) {
                    writerClosed = true;
                    Pipe.this.notifyAll();
                }
            }
        };

        private void waitOn() throws IOException {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException();
            }
        }
    }
}
