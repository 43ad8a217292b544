/*
 * Drives the mix-sharing flow under Robolectric. setUp prepares an upload service, a manual-mode
 * mix session and a twelve-byte WAV file in the app's files directory. shareLoggedIn opens the
 * share screen with that mix's details, picks the first service and completes its login by handing
 * the screen a redirect intent. Each test starts from that logged-in screen and checks the outcome
 * on the main looper's clock: the upload notification's text and the copied bytes, a cancel
 * delivered through the notification's first action, or a camera cover result after the screen was
 * recreated.
 */
package com.evlevan.crossdj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import com.evlevan.common.db.SessionManager;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.media.MediaQueue;
import com.evlevan.crossdj.db.CrossSessionManager;
import com.evlevan.crossdj.services.UploadService;
import com.squareup.picasso.PicassoProvider;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/**
 * Sharing a mix: choose a service, log in through its sign-in page and redirect, fill in
 * the details, upload with progress to completion, or cancel. The remote service is the engine
 * stand-in's (stubs/djstandin), which keeps it on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest {

    /**
     * The Robolectric application, used for the screen's intent, resource strings, the
     * notification manager and the files directory.
     */
    private Context context;
    /**
     * Written by setUp; its bytes are what the upload test compares the remote copy against.
     */
    private File mix;
    /**
     * Created once per test; the cancel test delivers the notification's cancel intent to this
     * same instance through startCommand.
     */
    private ServiceController<UploadService> service;
    /**
     * Set by shareLoggedIn so that a test can recreate the screen and then reach the new activity
     * through it.
     */
    private ActivityController<ShareActivity> screen;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService()); // background work done before idling
        Robolectric.setupContentProvider(PicassoProvider.class); // started by the device from the manifest
        SessionManager.setFactory(new CrossSessionManager.CrossSessionManagerFactory());
        service = Robolectric.buildService(UploadService.class).create(); // as CrossDJActivity.onStart starts it
        MediaQueue.getInstance(context); // as MixEngineService.onCreate does, before the session
        // A single MANUAL mode; tearDown destroys this session, so tests do not share it.
        MixSession.create(context, new MixSession.Mode[]{MixSession.Mode.MANUAL}, null);
        mix = new File(context.getFilesDir(), "mix1.wav");
        // Twelve known bytes, so the uploaded copy can be compared byte for byte.
        Files.write(mix.toPath(), new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12});
    }

    @After
    public void tearDown() {
        MixSession.destroy();
    }

    /**
     * Opens the share screen for mix 1 with a mix_infos bundle carrying its id, title, comment and
     * file path. It then logs in by choosing the first service row, pressing login and delivering
     * the redirect as a new VIEW intent. The second of looper time after the redirect lets the
     * login finish before the caller continues.
     */
    private ShareActivity shareLoggedIn() {
        Bundle infos = new Bundle();
        infos.putLong("mix_id", 1);
        infos.putString("mix_title", "Mix one");
        infos.putString("mix_comment", "Tracklist");
        infos.putString("mix_path", mix.getPath());
        Intent intent = new Intent(context, ShareActivity.class).putExtra("mix_infos", infos);
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // its views can be clicked at once.
        ActivityController<ShareActivity> c = Robolectric.buildActivity(ShareActivity.class, intent).setup();
        screen = c;
        ShareActivity activity = c.get();
        // Position 0 with null views, as the list's click callback would be called; the idle lets
        // the chosen service's page appear.
        activity.onItemClick(null, null, 0, 0); // SoundCloud
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.loginBtn).performClick();
        // The redirect the sign-in page ends with, handed to the running screen through newIntent;
        // its query carries the name and password.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("cdjremote://soundcloud/auth?name=dj&password=pw")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    /**
     * Reads index 0, so the progress, finished and canceled checks all expect the upload to keep
     * updating one notification; String.valueOf turns a missing text into "null" instead of
     * throwing.
     */
    private String lastNotificationText() {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void aMixUploadsWithProgressToCompletion() throws Exception {
        ShareActivity activity = shareLoggedIn();
        ((EditText) activity.findViewById(R.id.mixTitle)).setText("Mix one");
        // Publishing closes the share screen at once; the upload carries on in the service, so the
        // later checks look at its notification.
        activity.findViewById(R.id.confirmPublishButton).performClick();
        assertTrue(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(lastNotificationText().contains(context.getString(R.string.upload_in_progress)));
        // Three more seconds let the upload finish; the finished text then replaces the progress
        // text in the same notification.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(context.getString(R.string.upload_finished), lastNotificationText());
        // The remote service keeps uploads under the app's files directory, in a folder per
        // service, so the copy can be read back.
        File uploaded = new File(context.getFilesDir(), "remote_media/SOUNDCLOUD/uploads/mix1.wav");
        assertArrayEquals(Files.readAllBytes(mix.toPath()), Files.readAllBytes(uploaded.toPath()));
    }

    @Test
    public void aCancelStopsTheUpload() {
        ShareActivity activity = shareLoggedIn();
        activity.findViewById(R.id.confirmPublishButton).performClick();
        // Half a second: the progress notification is posted, but the upload has not finished yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification progress = shadowOf(nm).getAllNotifications().get(0);
        assertNotNull(progress.getChannelId()); // Android 8 and later drop a notification with no channel
        assertNotNull(nm.getNotificationChannel(progress.getChannelId()));
        // The notification's first action is the cancel; its saved intent goes to the same service
        // instance the upload runs in, with start id 2.
        Intent cancel = shadowOf(progress.actions[0].actionIntent).getSavedIntent();
        service.withIntent(cancel).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(context.getString(R.string.upload_canceled), lastNotificationText());
        assertFalse(new File(context.getFilesDir(), "remote_media/SOUNDCLOUD/uploads/mix1.wav").exists());
        // Matched on a fragment of the toast text, not the whole string.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("cancelled"));
    }

    @Test
    public void aCameraCoverIsTakenWhenTheScreenWasRecreatedMeanwhile() {
        shareLoggedIn().findViewById(R.id.cover).performClick();
        // The cover tap opens a chooser dialog.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1); // the camera
        screen.recreate(); // the system remade the screen while the camera was open
        // After recreate the earlier fragments belong to the destroyed activity, so the share
        // fragment is looked up again in the new one; if none were found, the next call would
        // throw NullPointerException.
        Fragment share = null;
        for (Fragment f : screen.get().getSupportFragmentManager().getFragments())
            if (f instanceof ShareFragment)
                share = f;
        share.onActivityResult(1, Activity.RESULT_OK, null); // the photo is in the entry handed to the camera
        shadowOf(Looper.getMainLooper()).idle();
        // This also passes when no toast was shown, since getTextOfLatestToast then returns null.
        assertNotEquals(context.getString(R.string.cannot_load_picture), ShadowToast.getTextOfLatestToast());
    }
}
