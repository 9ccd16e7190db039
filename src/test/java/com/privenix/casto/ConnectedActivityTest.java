package com.privenix.casto;

import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class ConnectedActivityTest {

    @Test
    public void launcherOpensConnectedActivityWithStreamingOff() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.privenix.casto");
        assertEquals(ConnectedActivity.class.getName(), launch.getComponent().getClassName());

        ConnectedActivity activity = Robolectric.buildActivity(ConnectedActivity.class, launch).setup().get();

        assertNotNull(activity.getSupportActionBar());
        assertEquals("Start Streaming", ((Button) activity.findViewById(R.id.streamingButton)).getText());
        assertFalse(activity.findViewById(R.id.accessibilityButton).isEnabled());
        assertFalse(activity.findViewById(R.id.remoteControlButton).isEnabled());
    }
}
