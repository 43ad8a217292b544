package com.evlevan.crossdj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.media.MediaQueue;
import com.evlevan.crossdj.app.AboutActivity;
import com.evlevan.crossdj.billing.CrossBillingController;
import com.evlevan.crossdj.widgets.ChoiceBarPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The settings screen as the More panel opens it: a choice stored, About, the support mail sent
 * or cancelled, the tutorial asked for, and the audio output following the headphones.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.evlevan", shadows = {
        djstandin.ShadowDjMixListening.class, djstandin.ShadowDjMixPlayer.class, djstandin.ShadowDjMixMixer.class,
        djstandin.ShadowDjMixFx.class, djstandin.ShadowDjMixSampler.class, djstandin.ShadowDjMixAnalyser.class,
        djstandin.ShadowDjMixRecorder.class, djstandin.ShadowDjMixEngine.class, djstandin.ShadowDjMixJuce.class,
        djstandin.ShadowDjMixMidi.class, djstandin.ShadowDjMixRemoteMedia.class})
public class SettingsJobsTest {

    private Context context;
    private Activity settings;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        shadowOf((Application) context).grantPermissions(CrossDJApplication.STORAGE_PERMISSION);
        CrossBillingController.Companion.createInstance(context);
        MediaQueue.getInstance(context);
        MixSession.create(context, new MixSession.Mode[]{MixSession.Mode.MANUAL}, null);
    }

    @After
    public void tearDown() {
        MixSession.destroy();
    }

    private SettingsFragment open() {
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsFragment fragment = (SettingsFragment) settings.getFragmentManager().findFragmentById(R.id.root_view);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(50000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 50000);
        return fragment;
    }

    private static int position(SettingsFragment fragment, String key) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        Preference preference = fragment.findPreference(key);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == preference)
                return i;
        throw new AssertionError(key + " is not listed");
    }

    private static void click(SettingsFragment fragment, String key) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        int i = position(fragment, key);
        list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
    }

    @Test
    public void aChoiceIsStoredUnderItsKey() {
        SettingsFragment fragment = open();
        ListView list = fragment.getView().findViewById(android.R.id.list);
        RadioGroup bar = list.getChildAt(position(fragment, "crossfader_mode")).findViewById(android.R.id.checkbox);

        bar.getChildAt(2).performClick();

        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(context).getInt("crossfader_mode", -1));
        assertEquals("Touch", fragment.findPreference("crossfader_mode").getSummary().toString());
    }

    @Test
    public void aboutOpens() {
        click(open(), "about");

        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), next.getComponent().getClassName());
        Activity about = Robolectric.buildActivity(AboutActivity.class, next).setup().get();
        assertEquals("Version " + BuildConfig.VERSION_NAME, ((TextView) about.findViewById(R.id.about_version)).getText().toString());
    }

    @Test
    public void supportMailIsComposedOrCancelled() {
        SettingsFragment fragment = open();
        click(fragment, "contact_support");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.mailtext)).setText("The jog wheel sticks");
        dialog.findViewById(R.id.buttonSendMail).performClick();

        Intent chooser = shadowOf(settings).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("The jog wheel sticks"));
        assertFalse(dialog.isShowing());

        click(fragment, "contact_support");
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.buttonCancelMail).performClick();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void tutorialIsAskedForFromSettings() {
        click(open(), "tutorial");

        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertTrue(shadowOf(settings).getResultIntent().getBooleanExtra("displayTutorial", false));
    }

    @Test
    public void audioOutputChoiceFollowsTheHeadphones() {
        SettingsFragment fragment = open();
        ChoiceBarPreference mode = (ChoiceBarPreference) fragment.findPreference("audio_mix_mode");

        context.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(mode.isEnabled());
        // Unpaid: the choice says it needs the advanced audio purchase.
        assertEquals(context.getString(R.string.advanced_audio_in_app_summary), mode.getSummary().toString());

        context.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(mode.isEnabled());
    }
}
