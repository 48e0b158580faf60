/*
 * Starts the main activity under Robolectric as a fresh install and checks the first run. It
 * checks that the sign-up button and a dialog are showing, and that the activity starts the
 * watchdog service. The service built from that intent must be the same object that
 * activity.getA().getWatchdogService() returns. A stop and start of the activity must then show no
 * further dialog.
 */
package ru.meldaria.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void freshInstallShowsSignUpAndFirstStartDialogOnceAndServiceRegisters() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        assertNotNull(activity.findViewById(R.id.sign_up_button));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(true, dialog.isShowing());

        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(WatchdogService.class.getName(), started.getComponent().getClassName());
        WatchdogService service = Robolectric.buildService(WatchdogService.class, started).create().get();
        assertSame(service, activity.getA().getWatchdogService());

        // The reset drops the dialog recorded at the first start, so a null latest dialog after
        // the restart means the restart showed none.
        ShadowDialog.reset();
        controller.stop().start();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
