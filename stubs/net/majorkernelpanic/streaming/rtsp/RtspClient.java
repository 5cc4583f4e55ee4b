// Stand-in for libstreaming's RtspClient (net.majorkernelpanic.streaming.rtsp): streams a Session to an
// RTSP server. The encoders are not rebuilt, so no media is sent. startStream works as the real one does
// from the caller's side: it returns at once, and on its own thread connects to the server and asks it
// for its options (RTSP OPTIONS, with Basic credentials when set). A server that cannot be reached or
// does not answer 200 is logged, never thrown to the caller; isStreaming() then stays false.
package net.majorkernelpanic.streaming.rtsp;

import android.util.Base64;
import android.util.Log;

import net.majorkernelpanic.streaming.Session;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;

public class RtspClient {
    public static final int TRANSPORT_UDP = 0;
    public static final int TRANSPORT_TCP = 1;

    private static final String TAG = "RtspClient";
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final Charset ASCII = Charset.forName("US-ASCII");

    private Session mSession;
    private String mUsername;
    private String mPassword;
    private String mHost;
    private int mPort;
    private String mPath = "";
    private int mTransport = TRANSPORT_UDP;
    private Socket mSocket;
    private volatile boolean mStreaming;

    public void setSession(Session session) {
        mSession = session;
    }

    public void setCredentials(String username, String password) {
        mUsername = username;
        mPassword = password;
    }

    public void setServerAddress(String host, int port) {
        mHost = host;
        mPort = port;
    }

    /** The path of the stream on the server, e.g. "/app/stream". */
    public void setStreamPath(String path) {
        mPath = path;
    }

    /** TRANSPORT_UDP or TRANSPORT_TCP, for the media once it is set up. */
    public void setTransportMode(int mode) {
        mTransport = mode;
    }

    public boolean isStreaming() {
        return mStreaming;
    }

    public void startStream() {
        final String host = mHost;
        final int port = mPort;
        final String uri = "rtsp://" + host + ":" + port + mPath;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Socket socket = new Socket();
                    synchronized (RtspClient.this) {
                        mSocket = socket;
                    }
                    socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
                    socket.setSoTimeout(CONNECT_TIMEOUT_MS);
                    StringBuilder request = new StringBuilder("OPTIONS " + uri + " RTSP/1.0\r\nCSeq: 1\r\n");
                    if (mUsername != null && mUsername.length() > 0) {
                        String credentials = mUsername + ":" + (mPassword == null ? "" : mPassword);
                        request.append("Authorization: Basic ")
                                .append(Base64.encodeToString(credentials.getBytes(ASCII), Base64.NO_WRAP))
                                .append("\r\n");
                    }
                    request.append("\r\n");
                    OutputStream out = socket.getOutputStream();
                    out.write(request.toString().getBytes(ASCII));
                    out.flush();
                    String status = new BufferedReader(new InputStreamReader(socket.getInputStream(), ASCII)).readLine();
                    // Only OPTIONS is sent, unlike libstreaming's client, which goes on to
                    // ANNOUNCE, SETUP and RECORD, so a server that rejects the stream still counts
                    // as streaming here.
                    if (status == null || !status.matches("RTSP/1\\.0 200.*")) {
                        throw new IOException("The server answered " + status);
                    }
                    mStreaming = true;
                    // The transport mode only shows in this log line, while libstreaming uses it
                    // to choose the RTP transport.
                    Log.i(TAG, "Connected to " + uri + " (" + (mTransport == TRANSPORT_TCP ? "TCP" : "UDP") + ")");
                } catch (IOException | RuntimeException e) {
                    Log.e(TAG, "Could not stream to " + uri, e);
                    closeSocket();
                }
            }
        }, "RtspClient").start();
    }

    public void stopStream() {
        mStreaming = false;
        closeSocket();
        if (mSession != null) {
            mSession.stop();
        }
    }

    private synchronized void closeSocket() {
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                Log.w(TAG, "Closing the connection failed", e);
            }
            mSocket = null;
        }
    }
}
