/*
 * Hosts a navigation drawer fragment and one content fragment. onCreate reads the deck index and
 * the starting section from the intent, prefers the saved section after recreation, and selects
 * that section in the drawer, which calls back onNavigationDrawerItemSelected to swap in its
 * fragment. Every exit goes through finishWithResult, which adds the section and the shown
 * fragment's class name. A picked track also adds the media and the deck index.
 */
package com.evlevan.crossdj;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.objects.LocalQueryMediaInfo;
import com.evlevan.crossdj.fragments.concrete.CollectionNavigationFragment;
import com.evlevan.crossdj.fragments.concrete.FileExplorerFragment;
import com.evlevan.crossdj.fragments.concrete.HistoryFragment;
import com.evlevan.crossdj.fragments.concrete.LocalLibraryPagerFragment;
import com.evlevan.crossdj.fragments.concrete.MyMixesFragment;
import com.evlevan.crossdj.fragments.concrete.SoundCloudLibraryFragment;
import com.evlevan.crossdj.fragments.generic.AbstractSongsFragment;

import java.util.HashSet;
import java.util.Set;

/**
 * The library, started by a deck for a result: a drawer picks the section (local library, folder
 * explorer, remote library, history, my mixes, close); a track picked in a list goes back to the
 * deck as "mediaInfoKey".
 */
public class CollectionActivity extends AppCompatActivity implements
        CollectionNavigationFragment.NavigationDrawerCallbacks, AbstractSongsFragment.ChangeFragmentListener {

    /** mvUniqueId of the track automix plays, and of the tracks loaded on decks A and B (row colours) */
    public static String trackAutomixPlayingStr;
    public static String trackLoadedPlayerAStr;
    public static String trackLoadedPlayerBStr;
    /**
     * A static set that lasts as long as the process; adding an id twice keeps one entry.
     */
    public static final Set<String> trackPlayed = new HashSet<>();

    /**
     * Drawer positions 0 to 4 index this array, so its order must match the switch in
     * onNavigationDrawerItemSelected.
     */
    private static final int[] DRAWER_ITEMS = {R.id.nav_localLibrary, R.id.nav_folderExplorer,
            R.id.nav_remoteLibrary, R.id.nav_history, R.id.nav_myMixes};

    private int mPlayerIdx;
    private int mDrawerItem = R.id.nav_localLibrary;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.collection_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.collection_toolbar));

        Intent intent = getIntent();
        mPlayerIdx = intent.getIntExtra("PlayerIdx", 0);
        // drawerItem holds a menu id, not a position; an id missing from DRAWER_ITEMS falls back
        // to position 0 below.
        mDrawerItem = intent.getIntExtra("drawerItem", R.id.nav_localLibrary);
        if (savedInstanceState != null) {
            mDrawerItem = savedInstanceState.getInt("drawerItem", mDrawerItem);
        }

        CollectionNavigationFragment navigationFragment = new CollectionNavigationFragment();
        if (savedInstanceState == null) {
            // On first creation the fragment is told not to select an item itself, and commitNow
            // attaches it at once for setUp and selectItem. After recreation the fragment manager
            // has already restored it, so it is found by its container id.
            navigationFragment.setCallSelectItemOnActivityCreated(false);
            getSupportFragmentManager().beginTransaction().replace(R.id.navigation_drawer, navigationFragment).commitNow();
        } else {
            navigationFragment = (CollectionNavigationFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        }
        navigationFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
        if (savedInstanceState == null) {
            int position = 0;
            // Maps the id to its index, e.g. nav_history gives 3; the ids are distinct, so at most
            // one matches.
            for (int i = 0; i < DRAWER_ITEMS.length; i++) {
                if (DRAWER_ITEMS[i] == mDrawerItem) {
                    position = i;
                }
            }
            navigationFragment.selectItem(position, true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("drawerItem", mDrawerItem);
    }

    @Override
    public boolean onNavigationDrawerItemSelected(int position) {
        Fragment fragment;
        switch (position) {
            case 0:
                fragment = new LocalLibraryPagerFragment();
                break;
            case 1:
                fragment = new FileExplorerFragment();
                break;
            case 2:
                fragment = new SoundCloudLibraryFragment();
                break;
            case 3:
                fragment = new HistoryFragment();
                break;
            case 4:
                fragment = new MyMixesFragment();
                break;
            default:
                // Any position outside 0 to 4 closes the library as cancelled.
                finishWithResult(RESULT_CANCELED, new Intent());
                return false;
        }
        // Only real sections are recorded, and this is the value that onSaveInstanceState and
        // finishWithResult report.
        mDrawerItem = DRAWER_ITEMS[position];
        replaceFragment(fragment);
        return true;
    }

    public void replaceFragment(Fragment fragment) {
        if (fragment instanceof AbstractSongsFragment) {
            ((AbstractSongsFragment<?>) fragment).setChangeFragmentListener(this);
        }
        // commitAllowingStateLoss lets a swap after onSaveInstanceState go ahead instead of
        // throwing, but that swap may be lost on restore.
        getSupportFragmentManager().beginTransaction().replace(R.id.collection_container, fragment).commitAllowingStateLoss();
    }

    @Override
    public void onNeedToChangeFragment(Fragment currentFragment, Fragment fragment, Fragment.SavedState savedState) {
        if (savedState != null) {
            // The saved state must be set before the fragment is added, so it restores the state
            // that fragment had when it was saved.
            fragment.setInitialSavedState(savedState);
        }
        replaceFragment(fragment);
    }

    @Override
    public void refreshTitleIfNeeded(AbstractSongsFragment<?> fragment) {
        // Only the fragment now in the container may set the action bar titles, so a fragment
        // being replaced cannot overwrite them.
        if (getSupportFragmentManager().findFragmentById(R.id.collection_container) == fragment) {
            fragment.generateTitleAndSubtitle(getSupportActionBar());
        }
    }

    /** Whether the remote library's account is on the high tier (as SoundCloudLibraryFragment tells it). */
    public boolean isSoundCloudPremium() {
        String highTier = MixSession.getDjMixInstance().remoteMedia().getRemoteMediaUserProperty(
                DjMixRemoteMedia.RemoteServices.SOUNDCLOUD, "content_high_tier");
        // Both "true" and "1" count as high tier; null or any other value does not.
        return TextUtils.equals(highTier, "true") || TextUtils.equals(highTier, "1");
    }

    /** Sends the picked track back to the deck that opened the library. */
    public void onMediaSelected(Fragment fragment, MediaInfo mediaInfo, LocalQueryMediaInfo localQueryMediaInfo, String description) {
        Intent result = new Intent();
        result.putExtra("mediaInfoKey", mediaInfo);
        result.putExtra("playerIdx", mPlayerIdx);
        finishWithResult(RESULT_OK, result);
    }

    @Override
    public void onBackPressed() {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.collection_container);
        // The content fragment handles back first, and back closes the library only when the
        // fragment declines it.
        if (current instanceof CrossFragmentInterface && ((CrossFragmentInterface) current).performBackOperation()) {
            return;
        }
        finishWithResult(RESULT_CANCELED, new Intent());
    }

    private void finishWithResult(int resultCode, Intent result) {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.collection_container);
        // Added to every result, OK or cancelled, together with the shown fragment's class name
        // when there is one.
        result.putExtra("drawerItem", mDrawerItem);
        if (current != null) {
            result.putExtra("fragmentClassName", current.getClass().getName());
        }
        setResult(resultCode, result);
        finish();
    }
}
