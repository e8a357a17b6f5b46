/*
 * Checks ChatActivity's socket chat. Dispatcher messages arrive and are listed, and sent messages
 * go out as a "chat" call and are kept when the screen is rebuilt. A send over a dead connection
 * ends as FailedToSend, a closed call stops the chat for good, and a lost connection is retried.
 * callAndChat makes a real call through AttachmentActivity so CALL_ID and the socket URL come from
 * the server's reply; the other cases set those statics by hand to point at a raw socket or a
 * second server.
 */
package hitech.com.safetynetemergency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ChatTest extends AppTestSupport {

    /** Makes a call from the attachment step and returns to the chat with the reply's button. */
    private ActivityController<ChatActivity> callAndChat() {
        // The call sends these statics, and the notes become the chat's first message, as the
        // first test checks.
        CallInformation.latitude = 21.88;
        CallInformation.longitude = -102.29;
        CallInformation.serviceType = "C01";
        CallInformation.notes = "Smoke on the second floor";
        AttachmentActivity attachment = start(AttachmentActivity.class);
        attachment.goNext.performClick();
        // returnToMain on the reply dialog starts ChatActivity. The started intent is only
        // checked, and a fresh ChatActivity is built, which takes its call from the statics the
        // reply set.
        replyDialog().findViewById(R.id.returnToMain).performClick();
        assertEquals(ChatActivity.class.getName(), shadowOf(attachment).getNextStartedActivity().getComponent().getClassName());
        return Robolectric.buildActivity(ChatActivity.class).setup();
    }

    private static String message(ChatActivity chat, int position) {
        return chat.adapter.getItem(position).getMessage();
    }

    /**
     * Waits up to timeout ms for the app to connect. A timeout means no connection attempt reached
     * the port in that time.
     */
    private static boolean connects(ServerSocket socket, int timeout) throws Exception {
        socket.setSoTimeout(timeout);
        try (Socket ignored = socket.accept()) {
            return true;
        } catch (SocketTimeoutException e) {
            return false;
        }
    }

    @Test
    public void messagesAreExchangedWithTheDispatcherAndKept() throws Exception {
        ActivityController<ChatActivity> controller = callAndChat();
        ChatActivity chat = controller.get();
        // The reply set CALL_ID, and the server needs it to know which call's socket to write to.
        String callId = ChatActivity.CALL_ID;
        assertEquals("Smoke on the second floor", message(chat, 0));

        // say returns false until the socket for callId is open, as the check after destroy relies
        // on, so waitFor retries until the screen has connected.
        waitFor(() -> server.say(callId, "Help is on the way"));
        waitFor(() -> chat.adapter.getCount() == 2);
        assertEquals("Help is on the way", message(chat, 1));
        assertEquals(MessageStatus.Received, chat.adapter.getItem(1).status);
        // Received messages are stamped on arrival, so the time must fall within the last minute.
        assertTrue(System.currentTimeMillis() - chat.adapter.getItem(1).getTimeStamp().getTime() < 60000);

        chat.new_message_text.setText("Third floor too");
        chat.send_btn.performClick();
        // Right after the click, before any socket round trip, the status is NowSending.
        assertEquals(MessageStatus.NowSending, chat.adapter.getItem(2).status);
        JSONObject sent = new JSONObject(server.chatReceived.poll(10, TimeUnit.SECONDS));
        assertEquals("chat", sent.getString("method"));
        assertEquals(callId, sent.getJSONArray("params").getString(0));
        // The chat payload is a positional params array, with the call ID at index 0 and the text
        // at index 20.
        assertEquals("Third floor too", sent.getJSONArray("params").getString(20));
        // Delayed main-looper work queued by the send only runs when the scheduler's clock moves,
        // so one second passes before the wait for Sent.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        waitFor(() -> chat.adapter.getItem(2).status == MessageStatus.Sent);

        // Destroying the screen must close its socket, yet the three messages stay available to
        // the new ChatActivity, which lists them again.
        controller.pause().stop().destroy();
        waitFor(() -> !server.say(callId, "Are you still there?"));   // the screen's socket is closed
        ChatActivity again = Robolectric.buildActivity(ChatActivity.class).setup().get();
        assertEquals(3, again.adapter.getCount());
        assertEquals("Third floor too", message(again, 2));
    }

    @Test
    public void messageThatNeverLeavesIsMarkedFailed() throws Exception {
        // Backlog 1 on loopback. The connection is accepted but nothing answers, so no WebSocket
        // handshake ever completes.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ChatActivity.CALL_ID = "silent-call";   // a dispatcher that takes the connection and never answers
            ChatActivity.SERVER_SOCKET_URL = "ws://127.0.0.1:" + silent.getLocalPort() + "/call/silent-call";
            ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
            // accept blocks until the activity opens its TCP connection, so the message is sent
            // only after the connection attempt.
            Socket dispatcher = silent.accept();
            chat.new_message_text.setText("Is anyone there?");
            chat.send_btn.performClick();
            // Closing the dispatcher side drops the connection, so the queued message can't be
            // delivered.
            dispatcher.close();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            waitFor(() -> chat.adapter.getItem(1).status != MessageStatus.NowSending);
            assertEquals(MessageStatus.FailedToSend, chat.adapter.getItem(1).status);
        }
    }

    @Test
    public void closedCallEndsTheChatAndALostConnectionReconnects() throws Exception {
        ChatActivity chat = callAndChat().get();
        String callId = ChatActivity.CALL_ID;
        waitFor(() -> server.say(callId, "Closing"));
        // After closeCall the app must show the call-closed text, hide the send panel and remember
        // the ID in closedCALL_ID.
        server.closeCall(callId);
        waitFor(() -> chat.pnl_no_connection.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.txt_call_closed).getVisibility());
        assertEquals(View.GONE, chat.findViewById(R.id.txt_connection_lost).getVisibility());
        assertEquals(View.GONE, chat.pnl_send_message.getVisibility());
        assertEquals(callId, ChatActivity.closedCALL_ID);
        // Twenty seconds of looper time, past the 14 to 15 s retry delay measured below, still
        // bring no new socket for a closed call.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertFalse(server.say(callId, "Still there?"));   // no reconnect

        // a call whose socket is on a server of its own, on a port given so that it can be taken again
        int port;
        // The free port is taken and released at once, so that the second server and later the raw
        // socket can bind the same number.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        emergencyserver.EmergencyServer dispatcher = new emergencyserver.EmergencyServer(new java.io.File("stubs"));
        dispatcher.start(port);
        ChatActivity.CALL_ID = "lost-call";
        ChatActivity.SERVER_SOCKET_URL = "ws://127.0.0.1:" + port + "/call/lost-call";
        ChatActivity second = Robolectric.buildActivity(ChatActivity.class).setup().get();
        waitFor(() -> dispatcher.say("lost-call", "Connected"));
        // Stopping this server drops the socket without a close of the call, which must show the
        // connection-lost text and not the call-closed text.
        dispatcher.stop();
        waitFor(() -> second.pnl_no_connection.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, second.findViewById(R.id.txt_connection_lost).getVisibility());
        assertEquals(View.GONE, second.findViewById(R.id.txt_call_closed).getVisibility());

        // SO_REUSEADDR lets the port be bound again right after the server released it.
        try (ServerSocket restarted = new ServerSocket()) {   // the server back on its port
            restarted.setReuseAddress(true);
            restarted.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            restarted.setSoTimeout(10000);
            // No connection arrives after 14 s of looper time, and one does arrive within the next
            // second, which places the reconnect between 14 and 15 s after the loss.
            ShadowLooper.idleMainLooper(14, TimeUnit.SECONDS);
            assertFalse(connects(restarted, 500));
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertTrue(connects(restarted, 10000));
        }
    }
}
