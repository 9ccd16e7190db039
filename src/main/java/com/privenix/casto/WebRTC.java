package com.privenix.casto;

import android.content.Context;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * The peer connection to the viewer, with the data channel that carries the frames. The state is
 * static, so any instance reaches the one connection. Phone and viewer share the network, so no
 * ICE server is given.
 */
public class WebRTC implements PeerConnection.Observer, SdpObserver {

    public static boolean allowsRemoteControl;

    private static PeerConnectionFactory peerConnectionFactory;
    static PeerConnection peerConnection;
    static DataChannel dataChannel;

    private final Context context;
    private final SignalingHandler signalingHandler;

    public WebRTC(Context context) {
        this.context = context.getApplicationContext();
        signalingHandler = new SignalingHandler(context);
    }

    /** Opens the connection and its data channel, and sends the offer to the room. */
    public void startConnection() {
        if (peerConnectionFactory == null) {
            PeerConnectionFactory.initializeAndroidGlobals(context, false, false, false);
            peerConnectionFactory = new PeerConnectionFactory();
        }

        peerConnection = peerConnectionFactory.createPeerConnection(
                new ArrayList<PeerConnection.IceServer>(), new MediaConstraints(), this);
        dataChannel = peerConnection.createDataChannel("screen", new DataChannel.Init());
        peerConnection.createOffer(this, new MediaConstraints());
    }

    public void setRemoteDescription(String sdp) {
        peerConnection.setRemoteDescription(this, new SessionDescription(SessionDescription.Type.ANSWER, sdp));
    }

    public void addIceCandidate(String sdpMid, int sdpMLineIndex, String candidate) {
        peerConnection.addIceCandidate(new IceCandidate(sdpMid, sdpMLineIndex, candidate));
    }

    /** Sends one frame on the data channel. */
    public void send(byte[] frame) {
        if (dataChannel != null) {
            dataChannel.send(new DataChannel.Buffer(ByteBuffer.wrap(frame), true));
        }
    }

    public void closeConnection() {
        if (dataChannel != null) {
            dataChannel.close();
            dataChannel = null;
        }

        if (peerConnection != null) {
            peerConnection.close();
            peerConnection = null;
        }
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        signalingHandler.sendOffer(sessionDescription.description);
        peerConnection.setLocalDescription(this, sessionDescription);
    }

    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
        signalingHandler.sendCandidate(iceCandidate.sdpMid, iceCandidate.sdpMLineIndex, iceCandidate.sdp);
    }

    @Override
    public void onSetSuccess() {

    }

    @Override
    public void onCreateFailure(String error) {

    }

    @Override
    public void onSetFailure(String error) {

    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {

    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {

    }

    @Override
    public void onIceConnectionReceivingChange(boolean receiving) {

    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {

    }

    @Override
    public void onAddStream(MediaStream mediaStream) {

    }

    @Override
    public void onRemoveStream(MediaStream mediaStream) {

    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {

    }

    @Override
    public void onRenegotiationNeeded() {

    }
}
