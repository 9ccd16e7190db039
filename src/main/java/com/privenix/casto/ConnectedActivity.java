package com.privenix.casto;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.VideoCapturerAndroid;

/**
 * Screen that toggles streaming, accessibility and remote control, and reacts to broadcasts and
 * queued codes from ForegroundService. Static fields are shared across instances.
 */
public class ConnectedActivity extends AppCompatActivity {

    public static ForegroundService fgService;
    public static MediaProjection mediaProjection;
    /**
     * Keeps the seek bar value across activity instances within the process. onResume restores the
     * bar from it.
     */
    public static int streamQuality;
    private static final int REQUEST_CODE_SCREEN_CAPTURE = 1;
    private static final String TAG = ConnectedActivity.class.getSimpleName();

    private boolean projectionStarted = false;

    //Webrtc
    private Handler handler;
    private WebRTC webRTC;
    private SessionDescription remoteSdp;
    private ArrayList<PeerConnection.IceServer> iceServerList;
    private PeerConnectionFactory peerConnectionFactory;
    private PeerConnection.RTCConfiguration rtcConfiguration;
    private MediaConstraints constraints;
    private ImageView imageView;
    private boolean connected;
    private SignalingHandler signalingHandler;
    private NotificationPressReceiver notificationReceiver;
    private BroadcastReceiver mBroadcastReceiverFromService;

    private Context context;

    private MediaProjectionManager mediaProjectionManager;
    private VirtualDisplay virtualDisplay;
    private int density;
    private int flags;
    private int displayWidth;
    private int displayHeight;
    private ImageReader imageReader;
    private int imagesProduced;
    private int registeredRotation;
    private OrientationChangeCallback orientationChangeCallback;

    Button streamingButton;
    Button accessibilityButton;
    Button remoteControlButton;
    SeekBar qualitySeekBar;
    VideoCapturerAndroid videoCapturerAndroid;

    private final int MY_PERMISSIONS_REQUEST_CAMERA = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connected);

        Utilities helper = new Utilities();
        helper.setContext(getApplicationContext());

        signalingHandler = new SignalingHandler(getApplicationContext());

        notificationReceiver = new NotificationPressReceiver();
        // The filter carries only the stop-connection action. Of NotificationPressReceiver's
        // branches, only that one fires through this registration.
        IntentFilter stopConnectionFilter = new IntentFilter("com.privenix.casto.action.stopconnection");
        registerReceiver(notificationReceiver, stopConnectionFilter);

        streamingButton = (Button) findViewById(R.id.streamingButton);
        accessibilityButton = (Button) findViewById(R.id.accessibilityButton);
        remoteControlButton = (Button) findViewById(R.id.remoteControlButton);
        qualitySeekBar = (SeekBar) findViewById(R.id.qualitySeekBar);

        // The label follows the static flag at creation. updateListView in onResume overwrites it
        // with the longer wording.
        if (WebRTC.allowsRemoteControl) {
            remoteControlButton.setText("Stop Controlling My Phone");
        } else {
            remoteControlButton.setText("Control My Phone");
        }

        streamingButton.setOnClickListener(streamingButtonClickListener);
        accessibilityButton.setOnClickListener(accessibilityButtonClickListener);
        remoteControlButton.setOnClickListener(remoteControlButtonClickListener);
        qualitySeekBar.setOnSeekBarChangeListener(qualitySeekBarChangeListener);

        //Listen for messages from the service
        mBroadcastReceiverFromService = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("action.ACTION_DEFAULT")) {

                    // A missing extra reads as 0, which matches no handled code, so the broadcast
                    // is ignored.
                    int extrasCode = intent.getIntExtra("extras.EXTRA_SERVICE_MESSAGE", 0);

                    if (extrasCode == 1) {
                        processServiceMessages();
                    }
                }
            }
        };
        registerReceiver(mBroadcastReceiverFromService, new IntentFilter("action.ACTION_DEFAULT"));

    }

    private void processServiceMessages() {
        // Drains every queued code in arrival order. A null queue means there is nothing to
        // handle.
        ConcurrentLinkedQueue<Integer> clq = ForegroundService.getServiceMessages();

        if (clq != null) {
            while (!clq.isEmpty()) {
                int code = clq.poll();

                switch (code) {
                    // Code 112 only asks the service to stop. stopStreaming() does nothing unless
                    // a stream is running and a projection exists.
                    case 112:
                        stopStreaming();
                        break;

                    case 4000:
                        stopStreaming();

                        // A dialog cannot attach to the window of a finishing activity, so it is
                        // built only while the activity is still alive.
                        if (!this.isFinishing()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setTitle(getString(R.string.main_activity_error_title))
                                    .setMessage(getString(R.string.main_activity_error_msg_unknown_format))
                                    .setIcon(R.drawable.ic_main_activity_error_24dp)
                                    .setPositiveButton(R.string.main_activity_error_action_ok,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                }
                                            })
                                    .show();
                        }
                        break;

                    // Code 9000 ends the process, so any codes queued behind it are never handled.
                    case 9000:
                        applicationClose();
                        break;

                        default:
                            break;
                }
            }
        }
    }

    /**
     * Returns true only when accessibility is globally on and this app's "package/canonical class
     * name" entry appears in the colon-separated enabled list. The match ignores case. For
     * example, "a/b.X:p/q.Y" splits into "a/b.X" and "p/q.Y".
     */
    private boolean isAccessibilitySettingsOn(Context mContext) {
        int accessibilityEnabled = 0;
        final String service = getPackageName() + "/" + MyAccessibilityService.class.getCanonicalName();
        try {
            accessibilityEnabled = Settings.Secure.getInt(
                    mContext.getApplicationContext().getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_ENABLED);
            Log.v(TAG, "accessibilityEnabled = " + accessibilityEnabled);
        } catch (Settings.SettingNotFoundException e) {
            Log.e(TAG, "Error finding setting, default accessibility to not found: "
                    + e.getMessage());
        }
        TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');

        if (accessibilityEnabled == 1) {
            Log.v(TAG, "***ACCESSIBILITY IS ENABLED*** -----------------");
            String settingValue = Settings.Secure.getString(
                    mContext.getApplicationContext().getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (settingValue != null) {
                mStringColonSplitter.setString(settingValue);
                while (mStringColonSplitter.hasNext()) {
                    String accessibilityService = mStringColonSplitter.next();

                    Log.v(TAG, "-------------- > accessibilityService :: " + accessibilityService + " " + service);
                    if (accessibilityService.equalsIgnoreCase(service)) {
                        Log.v(TAG, "We've found the correct setting - accessibility is switched on!");
                        return true;
                    }
                }
            }
        } else {
            Log.v(TAG, "***ACCESSIBILITY IS DISABLED***");
        }

        return false;
    }

    //region Button listeners

    public View.OnClickListener streamingButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // getMediaProjection() stays null until screen-capture consent is granted, so it is
            // stopped only when set. The flags are cleared before updateListView so the dependent
            // buttons grey out.
            if (ForegroundService.isStreaming) {
                if (ForegroundService.getMediaProjection() != null) {
                    ForegroundService.getMediaProjection().stop();
                }

                ForegroundService.isStreaming = false;
                WebRTC.allowsRemoteControl = false;

                updateListView();

                stopService(new Intent(ConnectedActivity.this, ForegroundService.class));
            } else {
                // The camera is needed for QR scanning. A granted request is continued in
                // onRequestPermissionsResult, which opens the scanner.
                if (ContextCompat.checkSelfPermission(ConnectedActivity.this,
                        Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(ConnectedActivity.this, Manifest.permission.CAMERA)) {
                        // No rationale is shown and the permission is not requested again.

                    } else {
                        // No explanation needed, we can request the permission.
                        ActivityCompat.requestPermissions(ConnectedActivity.this,
                                new String[]{Manifest.permission.CAMERA},
                                MY_PERMISSIONS_REQUEST_CAMERA);
                    }
                } else {
                    // Permission has already been granted
                    // Use the QR code to connect the two devices
                    Intent intent = new Intent(getApplicationContext(), DecoderActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        }
    };

    public View.OnClickListener accessibilityButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // context comes from onResume, so these listeners depend on the activity having
            // resumed before a click.
            context.startActivity(intent);
        }
    };

    public View.OnClickListener remoteControlButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The shared flag is flipped before signaling and the service are told. Code 111 goes
            // to the service after every toggle, in either direction.
            WebRTC.allowsRemoteControl = !WebRTC.allowsRemoteControl;

            String toastMessage;

            if (WebRTC.allowsRemoteControl) {
                toastMessage = "Remote control enabled";
                signalingHandler.updateRemoteControlVisibility("on");
            } else {
                toastMessage = "Remote control disabled";
                signalingHandler.updateRemoteControlVisibility("off");
            }

            updateListView();

            Intent intent = new Intent(ConnectedActivity.this.getApplicationContext(), ForegroundService.class);
            intent.putExtra("extras.EXTRA_SERVICE_MESSAGE", 111);
            startService(intent);

            Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_SHORT).show();
        }
    };

    public SeekBar.OnSeekBarChangeListener qualitySeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Fires on programmatic changes too, so setProgress in onResume just writes back the
            // stored value.
            streamQuality = progress;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    /**
     * Positions map 0 to streaming, 1 to accessibility settings and 2 to remote control. Position
     * 2 tells neither signaling nor the service. Position 0 opens the scanner without
     * FLAG_ACTIVITY_NEW_TASK.
     */
    public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            String toastMessage;

            switch (position) {
                case 0:
                    if (ForegroundService.isStreaming) {
                        if (ForegroundService.getMediaProjection() != null) {
                            ForegroundService.getMediaProjection().stop();
                        }

                        ForegroundService.isStreaming = false;
                        WebRTC.allowsRemoteControl = false;

                        updateListView();

                        stopService(new Intent(ConnectedActivity.this, ForegroundService.class));
                    } else {
                        if (ContextCompat.checkSelfPermission(ConnectedActivity.this,
                                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            if (ActivityCompat.shouldShowRequestPermissionRationale(ConnectedActivity.this, Manifest.permission.CAMERA)) {
                                // No rationale is shown and the permission is not requested again.

                            } else {
                                // No explanation needed, we can request the permission.
                                ActivityCompat.requestPermissions(ConnectedActivity.this,
                                        new String[]{Manifest.permission.CAMERA},
                                        MY_PERMISSIONS_REQUEST_CAMERA);
                            }
                        } else {
                            // Permission has already been granted
                            // Use the QR code to connect the two devices
                            Intent intent = new Intent(getApplicationContext(), DecoderActivity.class);
                            startActivity(intent);
                        }
                    }
                    break;
                case 1:
                    Intent accessibilityIntent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                    accessibilityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(accessibilityIntent);
                    break;
                case 2:
                    WebRTC.allowsRemoteControl = !WebRTC.allowsRemoteControl;

                    if (WebRTC.allowsRemoteControl) {
                        toastMessage = "Remote control enabled";
                    } else {
                        toastMessage = "Remote control disabled";
                    }

                    updateListView();

                    Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    //endregion

    void updateListView() {
        if (ForegroundService.isStreaming) {
            streamingButton.setText("Stop Streaming");

            accessibilityButton.setAlpha(1f);
            accessibilityButton.setEnabled(true);

            remoteControlButton.setAlpha(1f);
            remoteControlButton.setEnabled(true);
        } else {
            streamingButton.setText("Start Streaming");

            accessibilityButton.setAlpha(0.5f);
            accessibilityButton.setEnabled(false);

            remoteControlButton.setAlpha(0.5f);
            remoteControlButton.setEnabled(false);
        }

        // This check runs after the streaming block, so it can disable the remote control button
        // that the block just enabled. Remote control stays disabled whenever the accessibility
        // service is off, even while streaming.
        if (isAccessibilitySettingsOn(context)) {
            Log.d(TAG, "onItemClick: Accessibility Services is on.");

            accessibilityButton.setText("Disable Accessibility Services for Casto");

            if (WebRTC.allowsRemoteControl) {
                remoteControlButton.setText("Disable Control from Web Browser");

            } else {
                remoteControlButton.setText("Enable Control from Web Browser");
            }
        } else {
            Log.d(TAG, "onItemClick: Accessibility Services is off.");

            accessibilityButton.setText("Enable Accessibility Services for Casto");

            if (WebRTC.allowsRemoteControl) {
                remoteControlButton.setText("Disable Control from Web Browser");
            } else {
                remoteControlButton.setText("Enable Control from Web Browser (requires Accessibility Services enabled)");
            }

            remoteControlButton.setAlpha(0.5f);
            remoteControlButton.setEnabled(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Listeners and updateListView read this field, so it has to be assigned before the
        // updateListView call below.
        context = getApplicationContext();

        Log.d(TAG, "onStart: @@@@@@@@@@@@@@ ");

        updateListView();

        qualitySeekBar.setProgress(streamQuality);

        // Streaming but not yet connected to a client means screen-capture consent is still
        // needed. So every resume asks for it again until onActivityResult sets connectedToClient.
        if (ForegroundService.isStreaming && !ForegroundService.connectedToClient) {
            MediaProjectionManager projectionManager = ForegroundService.getProjectionManager();

            if (projectionManager != null) {
                startActivityForResult(projectionManager.createScreenCaptureIntent(), REQUEST_CODE_SCREEN_CAPTURE);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case REQUEST_CODE_SCREEN_CAPTURE: {
                // A denial leaves connectedToClient false, so the next onResume asks again.
                if (resultCode != RESULT_OK) {
                    Toast.makeText(this, getString(R.string.main_activity_toast_cast_permission_deny), Toast.LENGTH_SHORT).show();
                    Log.d(TAG, "onActivityResult: Screen capture intent permission denied.");
                } else {
                    // This is set before the projection is built. If the manager or projection
                    // below turns out null, later resumes still stop asking for consent.
                    ForegroundService.connectedToClient = true;

                    startStreaming(resultCode, data);
                }

                break;
            }

            default: {
                Log.d(TAG, "onActivityResult: No matching request code");
                Toast.makeText(this, "No matching request code", Toast.LENGTH_SHORT).show();
                break;
            }
        }
    }

    public void stopStreaming(View view){
        if (ForegroundService.getMediaProjection() != null) {
            ForegroundService.getMediaProjection().stop();
        }
        stopService(new Intent(this, ForegroundService.class));
    }


    public void scanQRCode(View view){
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                // No rationale is shown and the permission is not requested again.

            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        MY_PERMISSIONS_REQUEST_CAMERA);
            }
        } else {
            // Permission has already been granted
            // Use the QR code to connect the two devices

            Intent intent = new Intent(getApplicationContext(), DecoderActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            // On a grant the scanner opens in a new task and this activity finishes;
            // DecoderActivity.connect later starts a fresh ConnectedActivity. A denial does
            // nothing.
            case MY_PERMISSIONS_REQUEST_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, yay!
                    Intent intent = new Intent(getApplicationContext(), DecoderActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                }
                return;
            }
        }
    }

    public void viewSoftwareLicenses(View view) {
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Software Licenses");

        WebView wv = new WebView(this);
        wv.loadUrl("http://www.streamapp.example/license.html");
        // Returning true after loadUrl keeps link navigation inside the dialog's WebView instead
        // of handing it off.
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);

                return true;
            }
        });

        alert.setView(wv);
        alert.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        alert.show();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        unregisterReceiver(notificationReceiver);
        unregisterReceiver(mBroadcastReceiverFromService);
    }

    /**
     * Asks for consent only when Wi-Fi is up and no stream is running. Without a projection
     * manager on the service, nothing happens.
     */
    private void tryStartStreaming() {
        if (AppContext.isWiFiConnected() &&
                !AppContext.getAppState().isStreamRunning) {
            MediaProjectionManager projectionManager = ForegroundService.getProjectionManager();

            if (projectionManager != null) {
                startActivityForResult(projectionManager.createScreenCaptureIntent(), REQUEST_CODE_SCREEN_CAPTURE);
            }
        }
    }

    /**
     * Turns the consent result into a MediaProjection, stores it on the service, and sends code
     * 111. A null manager or a null projection ends the call without any message.
     */
    private void startStreaming(int resultCode, Intent data) {
        MediaProjectionManager mediaProjectionManager = ForegroundService.getProjectionManager();
        MediaProjection mediaProjection;

        if (mediaProjectionManager != null) {
            mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, data);

            if (mediaProjection != null) {
                ForegroundService.setMediaProjection(mediaProjection);

                Intent intent = new Intent(ConnectedActivity.this, ForegroundService.class);
                intent.putExtra("extras.EXTRA_SERVICE_MESSAGE", 111);
                startService(intent);
            }
        }
    }

    /**
     * Sends code 112 only when the app state reports a running stream and the service holds a
     * projection. Otherwise this does nothing.
     */
    private void stopStreaming() {
        if ((AppContext.getAppState().isStreamRunning) &&
                (ForegroundService.getMediaProjection() != null)) {
            Intent intent = new Intent(ConnectedActivity.this, ForegroundService.class);
            intent.putExtra("extras.EXTRA_SERVICE_MESSAGE", 112);
            startService(intent);
        }
    }

    private void applicationClose() {
        // The service is stopped first, because System.exit(0) ends the whole process and nothing
        // after it runs.
        stopService(new Intent(this, ForegroundService.class));

        finish();
        System.exit(0);
    }

    /**
     * On stop, releases the virtual display and detaches the reader and orientation listeners,
     * each only if present. It then unregisters itself from the static mediaProjection.
     */
    private class MediaProjectionStopCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            if (virtualDisplay != null) virtualDisplay.release();
            if (imageReader != null) imageReader.setOnImageAvailableListener(null, null);
            if (orientationChangeCallback != null) orientationChangeCallback.disable();
            mediaProjection.unregisterCallback(MediaProjectionStopCallback.this);
        }
    }

    private class OrientationChangeCallback extends OrientationEventListener {

        public OrientationChangeCallback(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // Locks on this listener instance, so only callbacks on the same instance are
            // serialised.
            synchronized (this) {
                final Display display = getWindowManager().getDefaultDisplay();
                final Point size = new Point();

                display.getSize(size);

                final int rotation = display.getRotation();

                // Raw orientation degrees change constantly. The pipeline is rebuilt only when the
                // display's rotation constant differs from the last one recorded.
                if (registeredRotation != rotation) {
                    registeredRotation = rotation;

                    // The old listener is detached and the old virtual display released before new
                    // ones are made, so only one virtual display is live at a time.
                    try {
                        if (imageReader != null) imageReader.setOnImageAvailableListener(null, null);
                        if (virtualDisplay != null) virtualDisplay.release();

                        display.getSize(size);
                        displayWidth = size.x;
                        displayHeight = size.y;

                        // Two buffered images at 4 bytes a pixel. For example, 1080x1920 gives
                        // 8,294,400 bytes per image, about 16.6 MB for both.
                        imageReader = ImageReader.newInstance(displayWidth, displayHeight, PixelFormat.RGBA_8888, 2);

                        virtualDisplay = mediaProjection.createVirtualDisplay(
                                "screencap",
                                displayWidth,
                                displayHeight,
                                density,
                                flags,
                                imageReader.getSurface(),
                                null,
                                handler);

                    } catch (Exception e) {
                        // A failure is only printed. registeredRotation was already updated above,
                        // so the same rotation is not retried.
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    public class NotificationPressReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.privenix.casto.action.stopconnection")) {
                // A new WebRTC instance is created here just to close the connection, before the
                // service is stopped.
                webRTC = new WebRTC(context);
                webRTC.closeConnection();

                stopService(new Intent(ConnectedActivity.this, ForegroundService.class));

                updateListView();

                SharedPreferences sharedPreferences = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("connected", false);
                // commit writes synchronously, so the flag is stored before fgService is cleared.
                editor.commit();

                fgService = null;
            } else if (intent.getAction().equals("com.privenix.casto.action.serverdisconnected")) {
                updateListView();
            }
        }
    }

}
