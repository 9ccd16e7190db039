package com.privenix.casto;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.privenix.casto.stubs.SignalingServer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the signaling stand-in on a free localhost port, points the "server" setting at it and
 * puts a viewer's socket into room "r1".
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CastoTest {

    Application app;
    SignalingServer server;
    WebSocketClient viewer;
    final List<String> received = new CopyOnWriteArrayList<>();

    @Before
    public void startServerAndViewer() throws Exception {
        ForegroundService.isStreaming = false;
        ForegroundService.connectedToClient = false;
        ForegroundService.getServiceMessages().clear();
        ForegroundService.setMediaProjection(null);
        WebRTC.allowsRemoteControl = false;

        server = new SignalingServer(0);
        server.start();
        await(() -> server.getPort() > 0);

        app = RuntimeEnvironment.getApplication();
        String address = "ws://127.0.0.1:" + server.getPort();
        app.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit().putString("server", address).commit();

        viewer = new WebSocketClient(URI.create(address)) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                send("{\"type\":\"join\",\"room\":\"r1\"}");
            }

            @Override
            public void onMessage(String message) {
                received.add(message);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {

            }

            @Override
            public void onError(Exception e) {

            }
        };
        assertTrue(viewer.connectBlocking());
    }

    @After
    public void stopServer() throws Exception {
        viewer.closeBlocking();
        server.stop();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The first message of this type that the viewer received, once it has. */
    JSONObject awaitMessage(String type) throws Exception {
        JSONObject[] found = new JSONObject[1];
        await(() -> {
            for (String message : received) {
                JSONObject json = new JSONObject(message);
                if (json.getString("type").equals(type)) {
                    found[0] = json;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Types a room code and presses Go; returns the service start that DecoderActivity asked for. */
    Intent joinByTypedCode(String code) {
        DecoderActivity decoder = Robolectric.buildActivity(DecoderActivity.class).setup().get();
        ((EditText) decoder.findViewById(R.id.codeEditText)).setText(code);
        decoder.findViewById(R.id.goButton).performClick();
        assertTrue(decoder.isFinishing());
        return shadowOf(app).getNextStartedService();
    }
}
