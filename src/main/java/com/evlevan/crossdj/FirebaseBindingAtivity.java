package com.evlevan.crossdj;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The screen that every shotItnow() opens: an empty activity, as its callers only start it.
 */
public class FirebaseBindingAtivity extends AppCompatActivity {
}
