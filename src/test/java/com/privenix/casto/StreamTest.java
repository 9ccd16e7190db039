package com.privenix.casto;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.provider.Settings;
import android.view.Surface;
import android.widget.Button;
import android.widget.TextView;

import com.privenix.casto.stubs.LibjingleShadows.ShadowDataChannel;
import com.privenix.casto.stubs.LibjingleShadows.ShadowPeerConnection;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.security.Permission;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StreamTest extends CastoTest {

    private ServiceController<ForegroundService> service;
    private ActivityController<ConnectedActivity> screen;

    /** Joins "r1" by typed code and resumes the screen; returns the consent request it makes. */
    private Intent joinAndResume() throws Exception {
        service = Robolectric.buildService(ForegroundService.class, joinByTypedCode("r1")).create();
        awaitMessage("join");
        screen = Robolectric.buildActivity(ConnectedActivity.class).setup();
        return shadowOf(screen.get()).getNextStartedActivityForResult().intent;
    }

    /** Joins "r1", then grants screen-capture consent. */
    private void startStreaming() throws Exception {
        Intent consent = joinAndResume();
        shadowOf(screen.get()).receiveResult(consent, Activity.RESULT_OK, projectionGrant());
        assertEquals(111, deliverNextServiceMessage());
    }

    /** What the consent screen returns: a projection token answering for a live projection. */
    private static Intent projectionGrant() throws Exception {
        Class<?> projection = Class.forName("android.media.projection.IMediaProjection");
        Binder token = new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return (IInterface) Proxy.newProxyInstance(projection.getClassLoader(), new Class<?>[]{projection},
                        (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.TRUE
                                : method.getReturnType() == int.class ? (Object) 0
                                : method.getReturnType() == IBinder.class ? this : null);
            }
        };
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        return new Intent().putExtras(extras);
    }

    /** Hands the next service start to the service; returns its code. */
    private int deliverNextServiceMessage() {
        Intent intent = shadowOf(app).getNextStartedService();
        service.withIntent(intent).startCommand(0, 2);
        return intent.getIntExtra("extras.EXTRA_SERVICE_MESSAGE", 0);
    }

    /** Draws one image on the capture surface; returns the JPEG that goes out for it. */
    private byte[] captureFrame() throws Exception {
        List<byte[]> sent = ((ShadowDataChannel) Shadow.extract(WebRTC.dataChannel)).sent;
        int before = sent.size();
        Surface surface = service.get().imageReader.getSurface();
        Canvas canvas = surface.lockCanvas(null);
        Paint paint = new Paint();
        paint.setShader(new LinearGradient(0, 0, 60, 90, Color.RED, Color.BLUE, Shader.TileMode.MIRROR));
        canvas.drawPaint(paint);
        surface.unlockCanvasAndPost(canvas);
        await(() -> sent.size() > before);
        return sent.get(before);
    }

    @Test
    public void consentStartsTheStream() throws Exception {
        Intent consent = joinAndResume();
        shadowOf(screen.get()).receiveResult(consent, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.main_activity_toast_cast_permission_deny), ShadowToast.getTextOfLatestToast());
        screen.pause().resume();
        assertNotNull(shadowOf(screen.get()).getNextStartedActivityForResult());

        shadowOf(screen.get()).receiveResult(consent, Activity.RESULT_OK, projectionGrant());
        assertEquals(111, deliverNextServiceMessage());
        assertTrue(AppContext.getAppState().isStreamRunning);

        assertTrue(awaitMessage("offer").getString("sdp").startsWith("v=0"));
        assertEquals("127.0.0.1", awaitMessage("candidate").getString("candidate").split(" ")[4]);
        viewer.send("{\"type\":\"answer\",\"sdp\":\"v=0 answer\"}");
        viewer.send("{\"type\":\"candidate\",\"sdpMid\":\"screen\",\"sdpMLineIndex\":0,\"candidate\":\"c1\"}");
        ShadowPeerConnection connection = Shadow.extract(WebRTC.peerConnection);
        await(() -> connection.candidates.size() == 1);
        assertEquals("v=0 answer", WebRTC.peerConnection.getRemoteDescription().description);
        assertEquals("c1", connection.candidates.get(0).sdp);

        byte[] frame = captureFrame();
        assertEquals((byte) 0xFF, frame[0]);
        assertEquals((byte) 0xD8, frame[1]);
    }

    @Test
    public void seekBarSetsTheJpegQuality() throws Exception {
        startStreaming();

        screen.get().qualitySeekBar.setProgress(5);
        int low = captureFrame().length;
        screen.get().qualitySeekBar.setProgress(95);

        assertTrue(captureFrame().length > low);
    }

    @Test
    public void stopStreamingStopsTheServiceAndTheCapture() throws Exception {
        startStreaming();

        screen.get().streamingButton.performClick();

        assertEquals("Start Streaming", screen.get().streamingButton.getText());
        assertFalse(screen.get().accessibilityButton.isEnabled());
        assertEquals(ForegroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertFalse(AppContext.getAppState().isStreamRunning);
        assertNull(WebRTC.peerConnection);
    }

    @Test
    public void stopStreamingAfterDeniedConsentStopsTheService() throws Exception {
        Intent consent = joinAndResume();
        shadowOf(screen.get()).receiveResult(consent, Activity.RESULT_CANCELED, null);

        screen.get().streamingButton.performClick();

        assertEquals("Start Streaming", screen.get().streamingButton.getText());
        assertEquals(ForegroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void notificationPressClosesTheConnection() throws Exception {
        startStreaming();
        app.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit().putBoolean("connected", true).commit();

        shadowOf(service.get()).getLastForegroundNotification().contentIntent.send();
        await(() -> WebRTC.peerConnection == null);

        assertEquals(ForegroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(app.getSharedPreferences("MyPref", Context.MODE_PRIVATE).getBoolean("connected", true));
    }

    @Test
    public void viewerMessagesReachTheScreen() throws Exception {
        startStreaming();

        viewer.send("{\"type\":\"bye\"}");
        await(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(112, deliverNextServiceMessage());

        viewer.send("not json");
        await(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(app.getString(R.string.main_activity_error_msg_unknown_format),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission permission) {

            }
        });
        viewer.send("{\"type\":\"close\"}");
        try {
            await(() -> false);
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        assertTrue(screen.get().isFinishing());
        assertEquals(ForegroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void remoteControlPerformsTheViewersTapsOnlyWhileOn() throws Exception {
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.privenix.casto/com.privenix.casto.MyAccessibilityService");
        ShadowAccessibilityService taps = shadowOf(Robolectric.buildService(MyAccessibilityService.class).create().get());
        startStreaming();
        Button remoteControl = screen.get().remoteControlButton;

        remoteControl.performClick();
        assertEquals("Remote control enabled", ShadowToast.getTextOfLatestToast());
        assertEquals("on", awaitMessage("remotecontrol").getString("visibility"));
        assertEquals(111, deliverNextServiceMessage());
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Remote control on", notification.extras.getString(Notification.EXTRA_TEXT));
        viewer.send("{\"type\":\"tap\",\"x\":10,\"y\":20}");
        await(() -> taps.getGesturesDispatched().size() == 1);

        remoteControl.performClick();
        assertEquals("Remote control disabled", ShadowToast.getTextOfLatestToast());
        assertEquals(111, deliverNextServiceMessage());
        viewer.send("{\"type\":\"tap\",\"x\":10,\"y\":20}");
        viewer.send("{\"type\":\"bye\"}");
        await(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(112, deliverNextServiceMessage());
        assertEquals(1, taps.getGesturesDispatched().size());
    }
}
