package com.evlevan.crossdj;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.evlevan.common.djmix.MixSession;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenedResult;
import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The outside services as the app itself reaches them, from CrossDJApplication's start. The engine
 * stand-in (stubs/djstandin) runs the mix session.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.evlevan", shadows = {djstandin.ShadowDjMixListening.class,
        djstandin.ShadowDjMixPlayer.class, djstandin.ShadowDjMixMixer.class, djstandin.ShadowDjMixFx.class,
        djstandin.ShadowDjMixSampler.class, djstandin.ShadowDjMixAnalyser.class,
        djstandin.ShadowDjMixRecorder.class, djstandin.ShadowDjMixEngine.class, djstandin.ShadowDjMixJuce.class,
        djstandin.ShadowDjMixMidi.class, djstandin.ShadowDjMixRemoteMedia.class})
public class AppServicesTest {

    @After
    public void tearDown() {
        MixSession.destroy();
    }

    @Test
    public void openedPushNotificationWithAPageOpensItInTheWebView() throws Exception {
        CrossDJApplication app = (CrossDJApplication) RuntimeEnvironment.getApplication();
        assertEquals("local-push-app", OneSignal.INSTANCE.getAppId());
        // while the user mixes (without a session, the decks would open first, then the page)
        com.evlevan.common.media.MediaQueue.getInstance(app);
        MixSession.create(app, new MixSession.Mode[]{MixSession.Mode.MANUAL}, null);

        JSONObject data = new JSONObject().put("webviewURL", "https://news.example/mix");
        OneSignal.INSTANCE.getNotificationOpenedHandler().notificationOpened(
                new OSNotificationOpenedResult(new OSNotification(data, "https://news.example/")));

        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(NotificationWebview.class.getName(), page.getComponent().getClassName());
        assertEquals("https://news.example/mix", page.getStringExtra("additionalData"));
    }
}
