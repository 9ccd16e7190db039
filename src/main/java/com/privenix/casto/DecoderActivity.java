package com.privenix.casto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;

public class DecoderActivity extends Activity implements QRCodeReaderView.OnQRCodeReadListener {

    private TextView myTextView;
    private QRCodeReaderView mydecoderview;

    private String roomName = null;

    private EditText codeEditText;
    private Button goButton;
    private Context context;

    private SignalingHandler signalingHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_decoder);
        context = getApplicationContext();

        mydecoderview = (QRCodeReaderView) findViewById(R.id.qrdecoderview);
        mydecoderview.setOnQRCodeReadListener(this);
        codeEditText = (EditText) findViewById(R.id.codeEditText);

        goButton = (Button) findViewById(R.id.goButton);
        goButton.setOnClickListener(goButtonClickListener);

        signalingHandler = new SignalingHandler(context);
        // prepare is called before any input path can reach connectToRoom.
        signalingHandler.prepare();

        myTextView = (TextView) findViewById(R.id.exampleTextView);
    }

    /**
     * Joins the room, starts the service, then sets the flags. connectedToClient false makes
     * ConnectedActivity.onResume request screen-capture consent. Starting from the application
     * context requires FLAG_ACTIVITY_NEW_TASK.
     */
    private void connect(String roomName) {
        signalingHandler.connectToRoom(roomName);
        startService(ForegroundService.getStartIntent(DecoderActivity.this));
        ForegroundService.isStreaming = true;
        ForegroundService.connectedToClient = false;
        finish();

        Intent intent = new Intent(context, ConnectedActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public View.OnClickListener goButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The typed text is passed through as is, including an empty string.
            connect(codeEditText.getText().toString());
        }
    };

    @Override
    public void onQRCodeRead(String text, PointF[] points) {
        // The scanner keeps reporting reads, but only the first one connects. roomName is never
        // reset, so later reads are ignored.
        if (roomName == null) {
            roomName = text;
            connect(roomName);
        }
    }

    @Override
    public void cameraNotFound() {

    }

    @Override
    public void QRCodeNotFoundOnCamImage() {

    }


    @Override
    protected void onResume() {
        super.onResume();
        // Preview follows resume and pause, so the camera runs only while the activity is in the
        // foreground.
        mydecoderview.getCameraManager().startPreview();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mydecoderview.getCameraManager().stopPreview();
    }
}
