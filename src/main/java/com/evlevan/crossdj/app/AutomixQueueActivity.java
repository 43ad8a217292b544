/*
 * Hosts the automix queue screen in a generic fragment container.
 */
package com.evlevan.crossdj.app;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.evlevan.crossdj.R;
import com.evlevan.crossdj.fragments.concrete.AutomixQueueFragment;

/** Shows the automix queue (AutomixQueueFragment). */
public class AutomixQueueActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_host_activity);
        // The fragment is added only on a first start; after a recreation the fragment manager
        // restores the existing one, and adding again would stack a second queue fragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new AutomixQueueFragment()).commit();
        }
    }
}
