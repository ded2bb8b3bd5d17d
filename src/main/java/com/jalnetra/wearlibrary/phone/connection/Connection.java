package com.jalnetra.wearlibrary.phone.connection;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Phone end of the watch link. SKELETON: to be written.
 */
public class Connection {

    public interface Protocol {
        void init(Context context, Connection connection);

        void onConnected();

        void onMessageReceived(String nodeId, String messagePath, MessageInputStream messageInputStream) throws Exception;

        void onChannelOpened(String nodeId, String channelPath, ChannelInputStream channelInputStream, ChannelOutputStream channelOutputStream) throws Exception;
    }

    public interface MessageDataProvider {
        void fillData(MessageOutputStream out) throws IOException;
    }

    public static class MessageInputStream extends DataInputStream {
        public MessageInputStream(InputStream in) {
            super(in);
        }
    }

    public static class MessageOutputStream extends DataOutputStream {
        public MessageOutputStream(OutputStream out) {
            super(out);
        }
    }

    public static class ChannelInputStream extends DataInputStream {
        public ChannelInputStream(InputStream in) {
            super(in);
        }
    }

    public static class ChannelOutputStream extends DataOutputStream {
        public ChannelOutputStream(OutputStream out) {
            super(out);
        }
    }

    public static void sendTo(Context context, String nodeId, String path, MessageDataProvider provider) {
    }
}
