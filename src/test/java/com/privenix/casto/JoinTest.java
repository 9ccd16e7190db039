package com.privenix.casto;

import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class JoinTest extends CastoTest {

    private static final int SIZE = 200;

    /** Shows the scanner a preview frame: the QR code of text, or a black frame for null. */
    private DecoderActivity scan(String text) throws Exception {
        DecoderActivity decoder = Robolectric.buildActivity(DecoderActivity.class).setup().get();
        Camera camera = ReflectionHelpers.getField(decoder.findViewById(R.id.qrdecoderview), "camera");
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(SIZE, SIZE);
        camera.setParameters(parameters);

        byte[] nv21 = new byte[SIZE * SIZE * 3 / 2];
        if (text != null) {
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE);
            for (int i = 0; i < SIZE * SIZE; i++) {
                nv21[i] = code.get(i % SIZE, i / SIZE) ? 0 : (byte) 255;
            }
        }
        shadowOf(camera).invokePreviewCallback(nv21);
        return decoder;
    }

    @Test
    public void qrCodeJoinsItsRoomAndStartsTheService() throws Exception {
        DecoderActivity decoder = scan("r1");

        assertEquals("r1", awaitMessage("join").getString("room"));
        assertEquals(ForegroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(ForegroundService.isStreaming);
        assertTrue(decoder.isFinishing());
    }

    @Test
    public void frameWithoutCodeJoinsNothing() throws Exception {
        DecoderActivity decoder = scan(null);

        assertFalse(decoder.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void typedCodeJoinsItsRoom() throws Exception {
        assertEquals(ForegroundService.class.getName(), joinByTypedCode("r1").getComponent().getClassName());
        assertEquals("r1", awaitMessage("join").getString("room"));
    }
}
