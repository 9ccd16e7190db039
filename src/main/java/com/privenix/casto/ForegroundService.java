package com.privenix.casto;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Captures the screen while a projection is set and sends each frame to the viewer as a JPEG.
 * Codes for ConnectedActivity are queued and announced with the action.ACTION_DEFAULT broadcast.
 */
public class ForegroundService extends Service {

    public static boolean isStreaming;
    public static boolean connectedToClient;

    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "casto";
    private static final ConcurrentLinkedQueue<Integer> serviceMessages = new ConcurrentLinkedQueue<>();
    private static MediaProjectionManager projectionManager;
    private static MediaProjection mediaProjection;

    ImageReader imageReader;
    private VirtualDisplay virtualDisplay;
    private WebRTC webRTC;

    public static Intent getStartIntent(Context context) {
        return new Intent(context, ForegroundService.class);
    }

    public static ConcurrentLinkedQueue<Integer> getServiceMessages() {
        return serviceMessages;
    }

    public static MediaProjectionManager getProjectionManager() {
        return projectionManager;
    }

    public static MediaProjection getMediaProjection() {
        return mediaProjection;
    }

    public static void setMediaProjection(MediaProjection projection) {
        mediaProjection = projection;
    }

    /** Queues a code and tells ConnectedActivity to handle the queue. */
    static void sendServiceMessage(Context context, int code) {
        serviceMessages.add(code);

        Intent intent = new Intent("action.ACTION_DEFAULT");
        intent.putExtra("extras.EXTRA_SERVICE_MESSAGE", 1);
        context.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);

        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }

        startForeground(NOTIFICATION_ID, buildNotification());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int code = intent == null ? 0 : intent.getIntExtra("extras.EXTRA_SERVICE_MESSAGE", 0);

        if (code == 111) {
            if (mediaProjection != null && virtualDisplay == null) {
                startCapture();
            }
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (code == 112) {
            stopSelf();
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopCapture();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private Notification buildNotification() {
        Intent stopIntent = new Intent("com.privenix.casto.action.stopconnection");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, stopIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_share)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(WebRTC.allowsRemoteControl ? "Remote control on" : "Remote control off")
                .setContentIntent(pendingIntent)
                .build();
    }

    private void startCapture() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        // The system asks for this callback before any capture starts.
        mediaProjection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                stopCapture();
            }
        }, null);
        imageReader = ImageReader.newInstance(metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, 2);
        virtualDisplay = mediaProjection.createVirtualDisplay("screencap", metrics.widthPixels, metrics.heightPixels,
                metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);
        imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                sendFrame(reader);
            }
        }, null);

        webRTC = new WebRTC(this);
        webRTC.startConnection();
        AppContext.getAppState().isStreamRunning = true;
    }

    private void sendFrame(ImageReader reader) {
        Image image = reader.acquireNextImage();

        if (image == null) {
            return;
        }

        // Rows may be padded past the image's width: the bitmap takes the padded width, then is cut.
        Image.Plane plane = image.getPlanes()[0];
        int width = image.getWidth();
        int height = image.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(plane.getRowStride() / plane.getPixelStride(), height,
                Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(plane.getBuffer());
        image.close();

        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(bitmap, 0, 0, width, height)
                .compress(Bitmap.CompressFormat.JPEG, ConnectedActivity.streamQuality, jpeg);
        webRTC.send(jpeg.toByteArray());
    }

    private void stopCapture() {
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
            imageReader.close();
        }

        if (webRTC != null) {
            webRTC.closeConnection();
        }

        AppContext.getAppState().isStreamRunning = false;
    }
}
