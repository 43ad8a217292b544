/*
 * Drives the app's launch path under Robolectric in an 800 by 480 dp landscape configuration with
 * native graphics, so views really render to bitmaps. The launcher intent resolved from the
 * package manager opens the start page; its start button's recorded intent opens the splash
 * screen. The splash screen's storage permission request is first answered with a denial and then
 * with a grant, which must start the decks activity and finish the splash screen. Each screen is
 * brought up by show and dumped by draw, and draw uses print to list the visible contents. The
 * screens field numbers the pictures across those calls.
 */
package com.evlevan.crossdj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Scanner;

/**
 * The program's start, as README's start command runs it: the manifest's launcher activity, its start
 * button, then each activity that starts, up to the decks. Each screen's texts and buttons are
 * printed and drawn to target/start-N-Name.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class LaunchTest {
    /**
     * Running picture number within one test; draw increments it before use, so the first file is
     * start-1-... and names sort in the order the screens appeared.
     */
    private int screens;

    @Test
    public void launcherPageAndStartButtonLeadToTheSplashScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The package manager returns null here when the manifest declares no launcher activity,
        // which is why the next line asserts it.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull(launch);
        Activity start = show(launch);
        assertTrue(start instanceof MainStartActivity);
        WebView page = start.findViewById(com.virtualcubasedj.cubasisdjmixer.R.id.start_webview);
        // The start screen's content is a bundled asset page; the shadow records the last URL
        // handed to loadUrl without fetching anything.
        assertEquals("file:///android_asset/index.html", shadowOf(page).getLastLoadedUrl());

        start.findViewById(com.virtualcubasedj.cubasisdjmixer.R.id.fab_start).performClick();
        // The click only records the intent; nothing is started until show builds that activity
        // from it.
        Intent next = shadowOf(start).getNextStartedActivity();
        Activity splash = show(next);
        assertTrue(splash instanceof SplashScreenActivity);

        // Refused: the screen says why and offers to ask again.
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertEquals(CrossDJApplication.STORAGE_PERMISSION, request.requestedPermissions[0]);
        // No system dialog answers under Robolectric, so the test delivers the denial by calling
        // the callback itself with the request's own code and permission.
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        View askAgain = splash.findViewById(R.id.splash_ask_again);
        assertEquals(View.VISIBLE, askAgain.getVisibility());
        draw(splash, "refused");
        askAgain.performClick();
        // Asking again must reuse the same request code, so the same callback branch handles the
        // second answer.
        assertEquals(request.requestCode, shadowOf(splash).getLastRequestedPermission().requestCode);

        // Granted: it opens the decks and finishes.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(request.requestedPermissions);
        // The permission is granted on the application before the callback runs, so any permission
        // check the activity makes afterwards agrees with the GRANTED result it receives.
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        next = shadowOf(splash).getNextStartedActivity();
        // The class name is checked on the recorded intent before show instantiates it, so a wrong
        // target fails here rather than in Class.forName.
        assertEquals("com.evlevan.crossdj.CrossDJActivity", next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        Activity decks = show(next);
        assertTrue(decks instanceof CrossDJActivity);
        // The decks activity must have brought up the engine's mix instance by the time it is
        // visible.
        assertNotNull(com.evlevan.common.djmix.MixSession.getDjMixInstance());
    }


    /**
     * Resolves the activity class from the intent's component and runs create and start. Then,
     * between start and the remaining lifecycle steps, it builds, creates and sends one start
     * command to each service queued on the application so far, until getNextStartedService
     * returns null. It finishes with postCreate, resume and visible, and draws the screen once
     * before returning it. Any intent without a component makes getComponent null and fails here.
     */
    private Activity show(Intent intent) throws Exception {
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create().start();
        // The host creates each service the activity started, as Android does.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            Robolectric.buildService(Class.forName(started.getComponent().getClassName())
                    .asSubclass(android.app.Service.class), started).create().startCommand(0, 1);
        // postCreate gets null because each activity is started fresh, with no saved instance
        // state.
        Activity activity = controller.postCreate(null).resume().visible().get();
        draw(activity, "");
        return activity;
    }

    /**
     * Builds the file name from the counter, the activity's simple class name and an optional
     * state suffix. For example, the third picture taken, of the splash screen in state "refused",
     * becomes start-3-SplashScreenActivity-refused, after start-1-MainStartActivity and
     * start-2-SplashScreenActivity.
     */
    private void draw(Activity activity, String state) throws Exception {
        String name = "start-" + (++screens) + "-" + activity.getClass().getSimpleName()
                + (state.isEmpty() ? "" : "-" + state);
        System.out.println("== " + name);
        View root = activity.getWindow().getDecorView();
        // Runs the main looper's pending tasks first, so posted layout passes and visibility
        // changes are applied before the tree is read and drawn.
        shadowOf(Looper.getMainLooper()).idle();
        print(root);
        // A decor view that has not been laid out can report 0 by 0, and createBitmap rejects a
        // zero width or height, so each side is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target");
        // mkdirs returns false when target already exists; the result is ignored because the open
        // below fails anyway if the folder is missing.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Walks the view tree depth first and prints one line per visible view that has something to
     * show. A view that is not VISIBLE prunes its whole subtree. A WebView prints its URL and its
     * asset page as plain text. A TextView with text prints as a button when clickable and as text
     * otherwise. Any other clickable view prints its content description as a button. Children are
     * visited after the view's own line in every case, so a WebView's child views are listed as
     * well.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof WebView) {
            String url = shadowOf((WebView) view).getLastLoadedUrl();
            System.out.println("  page " + url);
            try (Scanner page = new Scanner(view.getContext().getAssets().open(
                    url.replace("file:///android_asset/", "")), "UTF-8").useDelimiter("\\A")) {
                // Useful with a Scanner using the \A delimiter, so next() returns the whole asset
                // as one token. The title element (across line breaks, thanks to (?s)) and every
                // tag become spaces, and whitespace runs collapse. For example,
                // "<title>Go</title><p>Hi\n there</p>" prints as "Hi there".
                System.out.println("    " + page.next().replaceAll("(?s)<title>.*</title>|<[^>]*>", " ")
                        .replaceAll("\\s+", " ").trim());
            } catch (java.io.IOException e) {
                // An asset that cannot be opened is reported inline, so the walk and the picture
                // still complete.
                System.out.println("    unreadable: " + e);
            }
        }
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + (view.isClickable() ? "button " : "text ") + ((TextView) view).getText());
        else if (view.isClickable() && view.getContentDescription() != null)
            System.out.println("  button " + view.getContentDescription());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
