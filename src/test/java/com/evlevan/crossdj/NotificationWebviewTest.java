/*
 * Opens NotificationWebview with an address in the "additionalData" extra and reads back what its
 * WebView last loaded: a web address is loaded as given, while a file address leaves nothing
 * loaded.
 */
package com.evlevan.crossdj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The page a push notification opens (CrossDJApplication passes its address as "additionalData"). */
@RunWith(RobolectricTestRunner.class)
public class NotificationWebviewTest {

    /**
     * Builds the activity through setup (create, start, resume) and returns the first child of the
     * content frame, which the casts take to be the WebView.
     */
    private WebView open(String address) {
        Intent intent = new Intent().putExtra("additionalData", address);
        NotificationWebview activity = Robolectric.buildActivity(NotificationWebview.class, intent).setup().get();
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void webAddressIsShown() {
        assertEquals("https://news.example/mix", shadowOf(open("https://news.example/mix")).getLastLoadedUrl());
    }

    @Test
    public void addressThatIsNotAWebAddressIsNotLoaded() {
        // getLastLoadedUrl stays null because no load call was made for the file address.
        assertNull(shadowOf(open("file:///data/data/secret")).getLastLoadedUrl());
    }
}
