package com.privenix.casto;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConnectedActivityTest extends CastoTest {

    @Test
    public void launcherOpensConnectedActivityWithStreamingOff() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage("com.privenix.casto");
        assertEquals(ConnectedActivity.class.getName(), launch.getComponent().getClassName());

        ConnectedActivity activity = Robolectric.buildActivity(ConnectedActivity.class, launch).setup().get();

        assertNotNull(activity.getSupportActionBar());
        assertEquals("Start Streaming", activity.streamingButton.getText());
        assertFalse(activity.accessibilityButton.isEnabled());
        assertFalse(activity.remoteControlButton.isEnabled());
    }

    @Test
    public void startStreamingOpensTheScannerOnceTheCameraIsGranted() {
        ConnectedActivity activity = Robolectric.buildActivity(ConnectedActivity.class).setup().get();
        String[] camera = {Manifest.permission.CAMERA};

        activity.streamingButton.performClick();
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity).clearNextStartedActivities();
        activity.onRequestPermissionsResult(100, camera, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.onRequestPermissionsResult(100, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(DecoderActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void accessibilityButtonFollowsTheSettingAndOpensIt() {
        ForegroundService.isStreaming = true;
        ForegroundService.connectedToClient = true;
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "other/a.B:com.privenix.casto/com.privenix.casto.MyAccessibilityService");
        ActivityController<ConnectedActivity> controller = Robolectric.buildActivity(ConnectedActivity.class).setup();
        ConnectedActivity activity = controller.get();

        assertEquals("Disable Accessibility Services for Casto", activity.accessibilityButton.getText());
        assertTrue(activity.remoteControlButton.isEnabled());

        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "other/a.B");
        controller.pause().resume();
        assertEquals("Enable Accessibility Services for Casto", activity.accessibilityButton.getText());
        assertFalse(activity.remoteControlButton.isEnabled());

        activity.accessibilityButton.performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void recreatedScreenLeavesNoReceiverAndTakesTheConsentResultBeforeResuming() {
        Robolectric.buildActivity(ConnectedActivity.class).setup().pause().stop().destroy();
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent("com.privenix.casto.action.stopconnection")));
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent("action.ACTION_DEFAULT")));

        ConnectedActivity recreated = Robolectric.buildActivity(ConnectedActivity.class).create().start().get();
        recreated.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.main_activity_toast_cast_permission_deny), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void licensesButtonShowsTheLicensesDialog() {
        ConnectedActivity activity = Robolectric.buildActivity(ConnectedActivity.class).setup().get();

        activity.findViewById(R.id.licensesButton).performClick();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView title = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        assertEquals("Software Licenses", title.getText());
        assertEquals("Close", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        ViewGroup custom = dialog.findViewById(android.support.v7.appcompat.R.id.custom);
        assertTrue(custom.getChildAt(0) instanceof WebView);
    }
}
