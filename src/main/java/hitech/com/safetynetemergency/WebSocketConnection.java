/*
 * Wraps an OkHttp WebSocket so that text frames and status changes reach one WebSocketHandler on
 * the thread whose Looper built the two Handlers in connect(). The socket listener runs on
 * OkHttp's thread and posts to those Handlers, which call the listener only while it is still set.
 * connect() must run before sendMessage, queueSize or disconnect, because those use the socket and
 * Handlers it creates. disconnect() cancels the socket, drops the listener and purges messages not
 * yet delivered.
 */
package hitech.com.safetynetemergency;

import android.os.Handler;
import android.os.Message;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class WebSocketConnection {

    private OkHttpClient mClient;
    private WebSocket mWebSocket;
    private String mServerUrl;

    /**
     * Written both from OkHttp's callback thread and from disconnect().
     */
    public boolean isConnected = false;

    private WebSocketHandler mListener;
    private Handler mMessageHandler;
    private Handler mStatusHandler;

    public WebSocketConnection(String webSocketUrl) {
        mServerUrl = webSocketUrl;

        // A read that stays idle for 3 seconds fails the socket, which ends in onFailure.
        mClient = new OkHttpClient.Builder()
                .readTimeout(3, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();
    }

    public void connect(WebSocketHandler handler) {
        Request request = new Request.Builder()
                .url(mServerUrl)
                .build();

        this.mListener = handler;

        // The no-argument Handler binds to the calling thread's Looper, so connect() has to be
        // called on a thread that has one.
        this.mMessageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // disconnect() may have run after the network thread posted this
                if (mListener != null)
                    mListener.onNewMessage((String) msg.obj);
            }
        };

        this.mStatusHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (mListener != null)
                    mListener.onStatusChange((ConnectionStatus) msg.obj);
            }
        };

        // Opened last: its callbacks post to the handlers above
        this.mWebSocket = mClient.newWebSocket(request, new SocketListener());
    }

    public void disconnect() {
        if (this.mWebSocket != null) {
            this.mWebSocket.cancel();
        }

        this.mListener = null;
        // Passing null removes every pending message, so no frame or status queued before the
        // cancel reaches a new or absent listener.
        this.mMessageHandler.removeCallbacksAndMessages(null);
        this.mStatusHandler.removeCallbacksAndMessages(null);
        this.isConnected = false;
    }

    public void sendMessage(String message) {
        this.mWebSocket.send(message);
    }

    public long queueSize() {
        return this.mWebSocket.queueSize();
    }

    private class SocketListener extends WebSocketListener {

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            Message message = mStatusHandler.obtainMessage(0, ConnectionStatus.CONNECTED);
            mStatusHandler.sendMessage(message);
            isConnected = true;
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            Message msg = mMessageHandler.obtainMessage(0, text);
            mMessageHandler.sendMessage(msg);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            Message message = mStatusHandler.obtainMessage(0, ConnectionStatus.DISCONNECTED);
            isConnected = false;
            mStatusHandler.sendMessage(message);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // CLOSED is reported when the peer starts the close handshake, and DISCONNECTED is
            // reported once the close completes.
            Message message = mStatusHandler.obtainMessage(0, ConnectionStatus.CLOSED);
            isConnected = false;
            mStatusHandler.sendMessage(message);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            try {
                if (mListener != null) {
                    mListener.onFailure(t);
                }
                disconnect();
            } catch (Exception e) {
                System.out.println(e.getMessage());
            }
        }
    }

    public interface WebSocketHandler {
        void onNewMessage(String message);

        void onStatusChange(ConnectionStatus status);

        void onFailure(Throwable t);
    }

    public enum ConnectionStatus {
        DISCONNECTED, CONNECTED, CLOSED
    }

}
