package com.fenverio.vlc.encrypt;

import android.util.Log;

import com.fenverio.message.EncryptControlProtos.EncryptControlMessage;
import com.fenverio.message.EncryptControlProtos.EncryptControlMessage.EncryptParam;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.Descriptors;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The board's encrypt control session (TCP port 8879): EncryptInit opens it to the board's
 * address, sendEncryptParam sends one EncryptControlMessage (length-delimited), EncryptDeinit
 * closes it. The board answers nothing.
 */
public class EncryptHelper {
    private static final String TAG = "EncryptHelper";

    private static final int PORT = 8879;

    private static EncryptHelper instance;

    private Socket socket;

    public static synchronized EncryptHelper getInstance() {
        if (instance == null) {
            instance = new EncryptHelper();
        }
        return instance;
    }

    /**
     * Any earlier session is closed first, so at most one socket is held. If the connect fails
     * within 3 s, socket stays null and later sends are dropped.
     */
    public synchronized void EncryptInit(String host) {
        EncryptDeinit();
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(host, PORT), 3000);
            socket = s;
        } catch (IOException e) {
            Log.e(TAG, "encrypt control " + host + ":" + PORT + " unreachable: " + e);
        }
    }

    /**
     * @param codecType  the video codec type, sent as the data mode
     * @param source     the board's video source, sent as the port
     * @param outputMode an OutPutMode number (1: HTTP)
     */
    public synchronized void sendEncryptParam(int codecType, int source, int outputMode) {
        // With no open session the param is dropped, not queued.
        if (socket == null) {
            return;
        }
        // EncryptParam's builder has no setters: the param is made from its descriptor.
        Descriptors.Descriptor d = EncryptParam.getDescriptor();
        DynamicMessage param = DynamicMessage.newBuilder(d)
                .setField(d.findFieldByName("port"), String.valueOf(source))
                .setField(d.findFieldByName("datamode"), String.valueOf(codecType))
                .setField(d.findFieldByName("outputmode"), String.valueOf(outputMode))
                .build();
        try {
            // Reparsing the dynamic message's bytes gives the generated EncryptParam that
            // mergeEncryptparam takes. writeDelimitedTo puts the varint length first, so several
            // messages can follow on one stream.
            EncryptControlMessage.newBuilder()
                    .setType(EncryptControlMessage.MsgType.MSG_TYPE_ENCRYPT_PARAM)
                    .mergeEncryptparam(EncryptParam.parseFrom(param.toByteArray()))
                    .build()
                    .writeDelimitedTo(socket.getOutputStream());
            socket.getOutputStream().flush();
        } catch (IOException e) {
            Log.e(TAG, "encrypt param not sent: " + e);
        }
    }

    public synchronized void EncryptDeinit() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Cleared even when close throws, so the next EncryptInit starts from nothing.
            socket = null;
        }
    }
}
