/*
 * Routes data-layer traffic from watch nodes to a fixed, ordered list of Protocol objects. connect
 * runs every init, then installs the listener, then calls every onConnected. The listener posts
 * each message to the main thread, where dispatchMessage gives every protocol its own stream over
 * the bytes. Each channel gets a new thread, where dispatchChannel passes one shared pair of
 * streams to each protocol in turn and then closes them. sendTo is the outgoing path: it
 * serialises a payload in memory and hands it to the data layer.
 */
package com.jalnetra.wearlibrary.phone.connection;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.jalnetra.wearlibrary.standin.WearDataLayer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Phone end of the watch link. The app creates one with its protocols and connects it to the
 * Wear data layer; from then on every message a watch (node) sends is handed, on the main thread,
 * to each protocol, which acts on the paths it knows, and every channel a node opens is handed to
 * each protocol in turn on a thread of its own. A message's payload is written with a
 * MessageOutputStream and read with a MessageInputStream (the DataOutput encoding, in order).
 * A protocol's failure is logged and does not stop the others.
 */
public class Connection {
    private static final String TAG = "Connection";

    /** One feature of the link, e.g. a sensor served to the watches. */
    public interface Protocol {
        /** Called once, on connect, before anything from a node reaches the protocol. */
        void init(Context context, Connection connection);

        /** The link to the data layer is up. */
        void onConnected();

        /** A node's message, on the main thread; a path the protocol does not know is ignored. */
        void onMessageReceived(String nodeId, String messagePath, MessageInputStream messageInputStream) throws Exception;

        /**
         * A channel a node opened, on the channel's thread; the channel is closed when every
         * protocol has returned, so a protocol that serves the path serves it within this call.
         */
        void onChannelOpened(String nodeId, String channelPath, ChannelInputStream channelInputStream, ChannelOutputStream channelOutputStream) throws Exception;
    }

    /** Writes a message's payload. */
    public interface MessageDataProvider {
        void fillData(MessageOutputStream out) throws IOException;
    }

    /** A received message's payload. */
    public static class MessageInputStream extends DataInputStream {
        public MessageInputStream(InputStream in) {
            super(in);
        }
    }

    /** A message's payload being written. */
    public static class MessageOutputStream extends DataOutputStream {
        public MessageOutputStream(OutputStream out) {
            super(out);
        }
    }

    /** What a node writes into a channel. */
    public static class ChannelInputStream extends DataInputStream {
        public ChannelInputStream(InputStream in) {
            super(in);
        }
    }

    /** What goes to the node over a channel. */
    public static class ChannelOutputStream extends DataOutputStream {
        public ChannelOutputStream(OutputStream out) {
            super(out);
        }
    }

    private final Context context;
    private final List<Protocol> protocols;
    /**
     * Posting to the main looper makes onMessageReceived run on the main thread, whatever thread
     * the data layer calls from.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Read and written only in connect without synchronisation, which is why connect must be
     * called on the main thread.
     */
    private boolean connected;

    /**
     * Set into the data layer by connect. Its callbacks only post or start work, so the data
     * layer's call returns at once.
     */
    private final WearDataLayer.PhoneListener listener = new WearDataLayer.PhoneListener() {
        @Override
        public void onMessageReceived(final String nodeId, final String path, final byte[] data) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    dispatchMessage(nodeId, path, data);
                }
            });
        }

        @Override
        public void onChannelOpened(final String nodeId, final String path, final InputStream fromNode,
                                    final OutputStream toNode) {
            // One new thread per channel, because a protocol may block on the streams for as long
            // as it serves the channel. The thread name carries the path.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    dispatchChannel(nodeId, path, fromNode, toNode);
                }
            }, "Connection channel " + path).start();
        }
    };

    public Connection(Context context, Protocol... protocols) {
        // Keeps the application context so this long-lived object holds no Activity. It falls back
        // to the given context when getApplicationContext returns null.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // The varargs are copied, so later changes to the caller's array do not affect dispatch.
        // List order is the order in which protocols are called.
        this.protocols = Collections.unmodifiableList(new ArrayList<Protocol>(Arrays.asList(protocols)));
    }

    /**
     * Initialises the protocols, then listens to the data layer and tells the protocols the link
     * is up. Call on the main thread; a second call while connected does nothing.
     */
    public void connect() {
        if (connected) {
            return;
        }
        // Set before init runs, so a protocol that calls connect from its init returns at once
        // instead of starting twice.
        connected = true;
        // Every init finishes before the listener is set, so no message or channel can reach a
        // protocol that has not been initialised.
        for (Protocol protocol : protocols) {
            protocol.init(context, this);
        }
        WearDataLayer.get(context).setPhoneListener(listener);
        for (Protocol protocol : protocols) {
            // Each onConnected is caught separately, so one failing protocol does not keep the
            // others from being told.
            try {
                protocol.onConnected();
            } catch (RuntimeException e) {
                Log.w(TAG, "onConnected failed in " + protocol, e);
            }
        }
    }

    /**
     * Sends a message to a node: the provider writes its payload. A payload that cannot be
     * written, or a node out of reach, is logged and nothing is sent.
     */
    public static void sendTo(Context context, String nodeId, String path, MessageDataProvider provider) {
        // Static and independent of any Connection instance. The whole payload is built in memory
        // before anything is sent, so a provider that fails halfway sends nothing.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            MessageOutputStream out = new MessageOutputStream(bytes);
            provider.fillData(out);
            out.flush();
        } catch (IOException e) {
            Log.w(TAG, "Cannot write " + path + " for " + nodeId, e);
            return;
        }
        // A false return from sendMessage means the node could not be reached. This method does
        // not retry.
        if (!WearDataLayer.get(context).sendMessage(nodeId, path, bytes.toByteArray())) {
            Log.w(TAG, "Node " + nodeId + " is not connected: " + path + " dropped");
        }
    }

    private void dispatchMessage(String nodeId, String path, byte[] data) {
        for (Protocol protocol : protocols) {
            try {
                // Each protocol gets a fresh stream over the same bytes, so reading does not move
                // another protocol's position. Example: with a 4-byte payload, a protocol that
                // reads an int still leaves the next protocol starting at byte 0.
                protocol.onMessageReceived(nodeId, path, new MessageInputStream(new ByteArrayInputStream(data)));
            } catch (Exception e) {
                Log.w(TAG, "Message " + path + " from " + nodeId + " failed in " + protocol, e);
            }
        }
    }

    private void dispatchChannel(String nodeId, String path, InputStream fromNode, OutputStream toNode) {
        // One pair of streams is shared by all protocols in turn, so bytes one protocol reads from
        // the channel are gone for the next.
        ChannelInputStream in = new ChannelInputStream(fromNode);
        ChannelOutputStream out = new ChannelOutputStream(toNode);
        try {
            for (Protocol protocol : protocols) {
                try {
                    protocol.onChannelOpened(nodeId, path, in, out);
                    // Flushing after each protocol sends its output to the node before the next
                    // protocol runs.
                    out.flush();
                } catch (Exception e) {
                    Log.w(TAG, "Channel " + path + " from " + nodeId + " failed in " + protocol, e);
                }
            }
        } finally {
            // Closing in finally closes the channel even if every protocol threw. The output is
            // closed first, and that close flushes what is left.
            try {
                out.close();
            } catch (IOException e) {
                // the node has closed its end
            }
            try {
                in.close();
            } catch (IOException e) {
                // nothing left to release
            }
        }
    }
}
