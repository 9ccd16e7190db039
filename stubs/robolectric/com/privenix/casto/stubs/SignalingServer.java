/*
 * Stand-in for the signaling server, for tests and runs on this machine: a WebSocket server on a
 * localhost port, with one decoder so that messages are handled in arrival order. A "join" message
 * puts its socket into the room it names; every message, the join too, goes on to the other
 * sockets of the sender's room.
 */
package com.privenix.casto.stubs;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SignalingServer extends WebSocketServer {

    private final Map<WebSocket, String> rooms = new ConcurrentHashMap<>();

    public SignalingServer(int port) {
        super(new InetSocketAddress("127.0.0.1", port), 1);
    }

    @Override
    public void onMessage(WebSocket socket, String message) {
        try {
            JSONObject json = new JSONObject(message);
            if ("join".equals(json.optString("type"))) {
                rooms.put(socket, json.getString("room"));
            }
        } catch (JSONException e) {
            // Not JSON: passed on as it is.
        }

        String room = rooms.get(socket);
        for (Map.Entry<WebSocket, String> member : rooms.entrySet()) {
            if (member.getKey() != socket && member.getValue().equals(room)) {
                member.getKey().send(message);
            }
        }
    }

    @Override
    public void onOpen(WebSocket socket, ClientHandshake handshake) {

    }

    @Override
    public void onClose(WebSocket socket, int code, String reason, boolean remote) {
        rooms.remove(socket);
    }

    @Override
    public void onError(WebSocket socket, Exception e) {
        e.printStackTrace();
    }

    @Override
    public void onStart() {

    }
}
