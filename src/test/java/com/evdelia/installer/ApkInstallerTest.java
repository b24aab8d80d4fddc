/*
 * Drives ApkInstaller.install and status() through Robolectric's package manager and package
 * installer. setUp resets the statics that ApkInstaller keeps, builds a resumed activity, writes a
 * small file to install and registers a session callback whose onFinished sets committed. Each
 * test sets whether the app may request installs, then checks the returned status, the sessions
 * the installer holds, and the settings screen the activity starts. The commit lands on another
 * thread, so tests wait with Deadline.await, and systemSays sends the system's status broadcasts
 * by hand.
 */
package com.evdelia.installer;

import static com.evdelia.Deadline.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ApkInstallerTest {
    /**
     * systemSays sends its broadcasts with this action, and they reach ApkInstaller's receiver
     * only if it registered for this same string.
     */
    private static final String STATUS_ACTION = "com.evdelia.installer.SESSION_STATUS";

    private ActivityController<Activity> controller;
    private Activity activity;
    private Application application;
    private PackageInstaller installer;
    private String apk;
    /**
     * await's loop reads this flag while onFinished may set it elsewhere, and volatile makes that
     * write visible to the loop.
     */
    private volatile boolean committed;

    @Before
    public void setUp() throws Exception {
        // The installer's state lives as long as the app's process; each test is a new app.
        ReflectionHelpers.setStaticField(ApkInstaller.class, "status", ApkInstaller.IDLE);
        ReflectionHelpers.setStaticField(ApkInstaller.class, "receiver", null);
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        application = activity.getApplication();
        installer = application.getPackageManager().getPackageInstaller();
        // Only onFinished matters here; success is ORed in, so a failed session after a successful
        // one leaves committed true.
        installer.registerSessionCallback(new PackageInstaller.SessionCallback() {
            @Override public void onCreated(int sessionId) { }
            @Override public void onBadgingChanged(int sessionId) { }
            @Override public void onActiveChanged(int sessionId, boolean active) { }
            @Override public void onProgressChanged(int sessionId, float progress) { }
            @Override public void onFinished(int sessionId, boolean success) { committed |= success; }
        });
        File file = new File(application.getCacheDir(), "update.apk");
        // A few bytes are enough, because the tests check sessions and statuses and never what was
        // installed.
        Files.write(file.toPath(), new byte[] { 'P', 'K', 3, 4, 1, 2, 3 });
        apk = file.getPath();
    }

    @Test
    public void installsThroughASessionForTheAppsOwnPackage() {
        shadowOf(application.getPackageManager()).setCanRequestPackageInstalls(true);
        // install returns INSTALLING at once and commits on another thread.
        assertEquals(ApkInstaller.INSTALLING, ApkInstaller.install(activity, apk));
        // Waiting first means that the session exists and that Robolectric's own status intent has
        // already arrived, so the success sent below is the last status.
        awaitCommitted();
        assertEquals(1, installer.getAllSessions().size());
        // The session must name the app's own package, com.evdelia.duel.
        assertEquals("com.evdelia.duel", installer.getAllSessions().get(0).getAppPackageName());

        systemSays(PackageInstaller.STATUS_SUCCESS, null);
        assertEquals(ApkInstaller.INSTALLED, ApkInstaller.status());
    }

    @Test
    public void asksForThePermissionAndGoesOnWhenThePlayerComesBack() {
        shadowOf(application.getPackageManager()).setCanRequestPackageInstalls(false);
        // Without the permission no session is made; install returns PERMISSION and opens the
        // settings screen.
        assertEquals(ApkInstaller.PERMISSION, ApkInstaller.install(activity, apk));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // The package: URI points the settings screen at this app's own entry.
        assertEquals(Uri.parse("package:com.evdelia.duel"), settings.getData());

        shadowOf(application.getPackageManager()).setCanRequestPackageInstalls(true);
        // Pausing and resuming stands for the player coming back from settings; install is
        // expected to carry on with the same file and commit.
        controller.pause().resume();
        await(() -> committed);
        assertEquals(1, installer.getAllSessions().size());
    }

    @Test
    public void isDeniedWhenThePlayerComesBackWithoutThePermission() throws Exception {
        shadowOf(application.getPackageManager()).setCanRequestPackageInstalls(false);
        ApkInstaller.install(activity, apk);
        shadowOf(activity).getNextStartedActivity();
        // Coming back while the permission is still off gives DENIED.
        controller.pause().resume();
        assertEquals(ApkInstaller.DENIED, ApkInstaller.status());

        shadowOf(application.getPackageManager()).setCanRequestPackageInstalls(true);
        controller.pause().resume();
        // Nothing is expected to happen here, so there is no condition to await; 500 ms gives any
        // stray install time to show up as a session or a started activity.
        Thread.sleep(500);
        assertEquals(ApkInstaller.DENIED, ApkInstaller.status());
        assertTrue(installer.getAllSessions().isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void goesOnWhenTheActivityIsRecreatedOrFinishedOnTheSettingsScreen() {
        shadowOf(application.getPackageManager()).setCanRequestPackageInstalls(false);
        ApkInstaller.install(activity, apk);
        // The activity is stopped while it waits on the settings screen, and recreate() then
        // builds a new instance; the pending install is expected to carry on from that new
        // instance.
        controller.pause().stop();
        shadowOf(application.getPackageManager()).setCanRequestPackageInstalls(true);
        controller.recreate();
        await(() -> committed);

        shadowOf(application.getPackageManager()).setCanRequestPackageInstalls(false);
        // controller.get() is now the recreated activity, because the first instance was
        // destroyed.
        ApkInstaller.install(controller.get(), apk);
        controller.get().finish();
        // Finishing and destroying the activity while it waits gives DENIED.
        controller.pause().stop().destroy();
        assertEquals(ApkInstaller.DENIED, ApkInstaller.status());
    }

    @Test
    public void followsTheSystemsStatuses() {
        shadowOf(application.getPackageManager()).setCanRequestPackageInstalls(true);
        ApkInstaller.install(activity, apk);
        awaitCommitted();

        // Any intent can serve as the confirmation; the test checks only its action and its
        // FLAG_ACTIVITY_NEW_TASK flag, which starting an activity from a non-activity context
        // needs.
        Intent confirm = new Intent(Intent.ACTION_VIEW);
        systemSays(PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
        assertEquals(ApkInstaller.CONFIRMING, ApkInstaller.status());
        // The confirmation is expected to start from the application, not from the activity.
        Intent started = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Pending user action with no EXTRA_INTENT becomes a failure with its own message.
        systemSays(PackageInstaller.STATUS_PENDING_USER_ACTION, null);
        assertEquals("failed:no confirmation to show", ApkInstaller.status());

        // The system's EXTRA_STATUS_MESSAGE follows the failed: prefix, giving "failed:no room".
        systemSays(PackageInstaller.STATUS_FAILURE_STORAGE, null, "no room");
        assertEquals("failed:no room", ApkInstaller.status());
    }

    @Test
    public void failsOnAPathWithNoFile() {
        shadowOf(application.getPackageManager()).setCanRequestPackageInstalls(true);
        ApkInstaller.install(activity, apk + ".missing");
        // The failure is reached off the main thread, so the test waits until the status leaves
        // INSTALLING.
        await(() -> !ApkInstaller.INSTALLING.equals(ApkInstaller.status()));
        assertTrue(ApkInstaller.status().startsWith("failed:"));
        assertFalse(committed);
        assertTrue(installer.getAllSessions().isEmpty());
    }

    /**
     * Waits for the commit, and for the status intent that Robolectric's installer sends on it
     * without the status extra (which reads as a failure), so that the system's own comes after.
     */
    private void awaitCommitted() {
        await(() -> committed && ApkInstaller.status().startsWith(ApkInstaller.FAILED));
    }

    private void systemSays(int status, Intent confirm) {
        // This form sends no status message.
        systemSays(status, confirm, null);
    }

    /** The status broadcast that Android's installer sends, with the extras that it adds. */
    private void systemSays(int status, Intent confirm, String message) {
        // setPackage limits delivery of the broadcast to this app.
        Intent intent = new Intent(STATUS_ACTION).setPackage(application.getPackageName())
                .putExtra(PackageInstaller.EXTRA_STATUS, status);
        if (confirm != null) intent.putExtra(Intent.EXTRA_INTENT, confirm);
        if (message != null) intent.putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message);
        application.sendBroadcast(intent);
        // sendBroadcast only queues onReceive on the main looper; idling it runs the receiver
        // before the test reads status().
        shadowOf(Looper.getMainLooper()).idle();
    }
}
