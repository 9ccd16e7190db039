/*
 * Stand-in for libjingle's native engine (io.pristine:libjingle), whose library loads only on
 * Android: Robolectric shadows of PeerConnectionFactory, PeerConnection and DataChannel whose
 * static initializers load nothing. The offer's SDP is written from the data channel's label,
 * the remote description and candidates are kept, setting the local description reports one host
 * candidate on 127.0.0.1, and the data channel keeps the bytes sent. Natives left unshadowed return 0 or null.
 */
package com.privenix.casto.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import java.util.ArrayList;
import java.util.List;

public class LibjingleShadows {

    @Implements(PeerConnectionFactory.class)
    public static class ShadowPeerConnectionFactory {
        private static PeerConnection.Observer lastObserver;

        @Implementation
        protected static void __staticInitializer__() {

        }

        /**
         * Returns the fixed handle 1 instead of creating a native factory; the peer connection
         * native below also returns 1 and ignores its arguments.
         */
        @Implementation
        protected static long nativeCreatePeerConnectionFactory() {
            return 1;
        }

        @Implementation
        protected static long nativeCreateObserver(PeerConnection.Observer observer) {
            lastObserver = observer;
            return 1;
        }

        @Implementation
        protected static long nativeCreatePeerConnection(long factory, PeerConnection.RTCConfiguration configuration,
                                                         MediaConstraints constraints, long observer) {
            return 1;
        }
    }

    @Implements(PeerConnection.class)
    public static class ShadowPeerConnection {
        public final List<IceCandidate> candidates = new ArrayList<>();
        private final PeerConnection.Observer observer = ShadowPeerConnectionFactory.lastObserver;
        private SessionDescription remoteDescription;
        private String label;

        @Implementation
        protected static void __staticInitializer__() {

        }

        @Implementation
        protected DataChannel createDataChannel(String label, DataChannel.Init init) {
            this.label = label;
            return new DataChannel(1);
        }

        /**
         * Reports the offer at once on the calling thread and ignores the constraints, whereas
         * libjingle reports it later from its own thread.
         */
        @Implementation
        protected void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER,
                    "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=" + label + "\r\nt=0 0\r\n"
                            + "m=application 9 DTLS/SCTP 5000\r\nc=IN IP4 127.0.0.1\r\na=mid:" + label + "\r\n"));
        }

        @Implementation
        protected void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
            sdpObserver.onSetSuccess();
            observer.onIceCandidate(new IceCandidate(label, 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"));
        }

        @Implementation
        protected void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
            remoteDescription = description;
            sdpObserver.onSetSuccess();
        }

        @Implementation
        protected SessionDescription getRemoteDescription() {
            return remoteDescription;
        }

        /**
         * Accepts every candidate, even when no remote description is set, whereas libjingle
         * refuses one it cannot apply.
         */
        @Implementation
        protected boolean addIceCandidate(IceCandidate candidate) {
            candidates.add(candidate);
            return true;
        }
    }

    @Implements(DataChannel.class)
    public static class ShadowDataChannel {
        public final List<byte[]> sent = new ArrayList<>();

        @Implementation
        protected boolean send(DataChannel.Buffer buffer) {
            byte[] bytes = new byte[buffer.data.remaining()];
            buffer.data.get(bytes);
            sent.add(bytes);
            return true;
        }
    }
}
