/*
 * Stand-in for the emergency server that the app talks to (the "url" setting, read into
 * MainActivity.URL_FOR_CONNECTION). That server can't be had here; this small replacement listens
 * on loopback only and computes its replies from what it receives:
 *   POST /create    a CallInformation array -> [0, message, callId, psap, agency, socket URL];
 *                   one without a location -> [1, message]
 *   POST /register  a RegisterInformation array -> [0, message]; the code it would text is printed
 *   POST /confirm   [phone, code] -> [0, message] for that phone's code, else [1, message]
 *   POST /feedback  a crash report, printed
 *   GET  /fence     fence.json;  GET /datafiles[?version=N]  the tables of datafiles.json newer than N
 *   WebSocket /call/<callId>  the dispatcher's side of the chat
 * PSAP and agency come from agencies.json by the call's service type. Run alone, the console is the
 * dispatcher: "<callId> <text>" sends a chat message to that call, "close <callId>" closes it.
 */
package emergencyserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class EmergencyServer extends Dispatcher {
    public static final int DEFAULT_PORT = 49160;

    public final MockWebServer http = new MockWebServer();
    /** The text messages it would send through the SMS gateway, in order. */
    public final BlockingQueue<String> textMessages = new LinkedBlockingQueue<>();
    /** What callers send over their call sockets, in order. */
    public final BlockingQueue<String> chatReceived = new LinkedBlockingQueue<>();

    private final File dataDir;
    private final Map<String, WebSocket> calls = new ConcurrentHashMap<>();
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    public EmergencyServer(File dataDir) {
        this.dataDir = dataDir;
        http.setDispatcher(this);
    }

    /** Starts on loopback at the port (0: any free one) and returns the URL for the "url" setting. */
    public String start(int port) throws IOException {
        http.start(InetAddress.getLoopbackAddress(), port);
        return "http://127.0.0.1:" + http.getPort();
    }

    public void stop() throws IOException {
        http.shutdown();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getRequestUrl().encodedPath();
        String body = request.getBody().clone().readUtf8();
        System.out.println("<- " + request.getMethod() + " " + request.getPath() + " " + body);
        try {
            switch (path) {
                case "/create":
                    return json(createCall(new JSONArray(body), request.getHeader("Host")));
                case "/register":
                    return json(register(new JSONArray(body)).toString());
                case "/confirm":
                    return json(confirm(new JSONArray(body)).toString());
                case "/feedback":
                    return json(new JSONArray().put(0).put("Report received").toString());
                case "/fence":
                    return json(read("fence.json"));
                case "/datafiles":
                    return json(dataFiles(request.getRequestUrl().queryParameter("version")));
            }
            if (path.startsWith("/call/"))
                return new MockResponse().withWebSocketUpgrade(new CallSocket(path.substring(6)));
            return new MockResponse().setResponseCode(404);
        } catch (Exception e) {
            return json(new JSONArray().put(2).put(String.valueOf(e.getMessage())).toString());
        }
    }

    private String createCall(JSONArray call, String host) throws Exception {
        if (call.isNull(3) || call.isNull(4))
            return new JSONArray().put(1).put("The call has no location and can't be routed").toString();
        String callId = UUID.randomUUID().toString();
        JSONArray agencies = new JSONObject(read("agencies.json")).optJSONArray(call.optString(19));
        return new JSONArray().put(0).put("Your call was received")
                .put(callId)
                .put(agencies == null ? JSONObject.NULL : agencies.get(0))
                .put(agencies == null ? JSONObject.NULL : agencies.get(1))
                .put("ws://" + host + "/call/" + callId).toString();
    }

    private JSONArray register(JSONArray registration) throws Exception {
        String phone = registration.getString(1);
        String code = String.format("%04d", random.nextInt(10000));
        codes.put(phone, code);
        String text = "Your confirmation code is " + code;
        System.out.println("SMS to " + phone + ": " + text);
        textMessages.add(text);
        return new JSONArray().put(0).put("A confirmation code was sent to " + phone);
    }

    private JSONArray confirm(JSONArray confirmation) throws Exception {
        String code = codes.get(confirmation.getString(0));
        if (code != null && code.equals(confirmation.getString(1))) {
            codes.remove(confirmation.getString(0));
            return new JSONArray().put(0).put("Your phone is registered");
        }
        return new JSONArray().put(1).put("The confirmation code is not valid");
    }

    private String dataFiles(String version) throws Exception {
        int known = version == null ? 0 : Integer.parseInt(version);
        JSONArray tables = new JSONArray(read("datafiles.json"));
        JSONArray newer = new JSONArray();
        for (int i = 0; i < tables.length(); i++)
            if (tables.getJSONObject(i).getInt("version") > known)
                newer.put(tables.getJSONObject(i));
        return newer.length() == 0 ? "null" : newer.toString();
    }

    /** The dispatcher's message to a call, as the app's chat reads it. */
    public boolean say(String callId, String text) {
        WebSocket socket = calls.get(callId);
        if (socket == null)
            return false;
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONObject message = new JSONObject();
        try {
            message.put("method", "chat").put("params", new JSONArray().put(utc.format(new Date())).put(text)).put("id", JSONObject.NULL);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return socket.send(message.toString());
    }

    /** Closes a call: its socket gets a close frame. */
    public boolean closeCall(String callId) {
        WebSocket socket = calls.remove(callId);
        return socket != null && socket.close(1000, "Call closed");
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
    }

    private static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }

    private class CallSocket extends WebSocketListener {
        private final String callId;

        CallSocket(String callId) {
            this.callId = callId;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            calls.put(callId, webSocket);
            System.out.println("call " + callId + " connected");
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            System.out.println("call " + callId + ": " + text);
            chatReceived.add(text);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            calls.remove(callId, webSocket);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            calls.remove(callId, webSocket);
        }
    }

    /** Starts the stand-in alone: [port] [data folder]; the console is the dispatcher. */
    public static void main(String[] args) throws Exception {
        EmergencyServer server = new EmergencyServer(new File(args.length > 1 ? args[1] : "stubs"));
        System.out.println("Emergency server stand-in at " + server.start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT));
        System.out.println("Type \"<callId> <text>\" to chat with a call, \"close <callId>\" to close it.");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = console.readLine()) != null; ) {
            String[] words = line.trim().split(" ", 2);
            if (words.length < 2)
                continue;
            boolean done = words[0].equals("close") ? server.closeCall(words[1]) : server.say(words[0], words[1]);
            System.out.println(done ? "ok" : "no such call");
        }
        server.stop();
    }
}
