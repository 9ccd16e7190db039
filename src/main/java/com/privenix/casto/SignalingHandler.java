package com.privenix.casto;

import android.content.Context;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;

/**
 * Talks to the signaling server: JSON text over one WebSocket, shared by every instance in the
 * process. The address is the "server" setting in the "MyPref" preferences.
 */
public class SignalingHandler {

    private static WebSocketClient socket;
    private static String room;

    private final Context context;

    public SignalingHandler(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Replaces the shared connection with a new one to the configured server, not yet open. */
    public void prepare() {
        if (socket != null) {
            socket.close();
        }

        String server = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
                .getString("server", context.getString(R.string.signaling_server));

        socket = new WebSocketClient(URI.create(server)) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                sendMessage("type", "join", "room", room);
            }

            @Override
            public void onMessage(String message) {
                handleMessage(message);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {

            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
            }
        };
    }

    /** Opens the connection and joins the room once it is open. */
    public void connectToRoom(String roomName) {
        room = roomName;
        socket.connect();
    }

    public void updateRemoteControlVisibility(String visibility) {
        sendMessage("type", "remotecontrol", "visibility", visibility);
    }

    void sendOffer(String sdp) {
        sendMessage("type", "offer", "sdp", sdp);
    }

    void sendCandidate(String sdpMid, int sdpMLineIndex, String candidate) {
        sendMessage("type", "candidate", "sdpMid", sdpMid, "sdpMLineIndex", sdpMLineIndex, "candidate", candidate);
    }

    private static void sendMessage(Object... keysAndValues) {
        JSONObject message = new JSONObject();

        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                message.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }

        if (socket != null && socket.isOpen()) {
            socket.send(message.toString());
        }
    }

    private void handleMessage(String text) {
        try {
            JSONObject message = new JSONObject(text);

            switch (message.getString("type")) {
                case "answer":
                    new WebRTC(context).setRemoteDescription(message.getString("sdp"));
                    break;
                case "candidate":
                    new WebRTC(context).addIceCandidate(message.getString("sdpMid"),
                            message.getInt("sdpMLineIndex"), message.getString("candidate"));
                    break;
                case "tap":
                    if (WebRTC.allowsRemoteControl) {
                        MyAccessibilityService.tap((float) message.getDouble("x"), (float) message.getDouble("y"));
                    }
                    break;
                case "bye":
                    ForegroundService.sendServiceMessage(context, 112);
                    break;
                case "close":
                    ForegroundService.sendServiceMessage(context, 9000);
                    break;
                default:
                    ForegroundService.sendServiceMessage(context, 4000);
                    break;
            }
        } catch (JSONException e) {
            ForegroundService.sendServiceMessage(context, 4000);
        }
    }
}
