/*
 * Provides a navigation drawer holding a fixed list of six entries and reports taps to the host
 * activity through NavigationDrawerCallbacks. The host must be an AppCompatActivity with a support
 * action bar that implements that interface. It must also call setUp with the drawer's container
 * id and DrawerLayout before the drawer toggle is used. The checked position lives in
 * mCurrentSelectedPosition, survives recreation through the saved instance state, and is replayed
 * to the host in onActivityCreated unless the host turned that off.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.evlevan.crossdj.R;

import java.util.ArrayList;
import java.util.List;

public final class CollectionNavigationFragment extends Fragment {

    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
    private NavigationDrawerCallbacks mCallbacks;

    private ActionBarDrawerToggle mDrawerToggle;

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private View mFragmentContainerView;

    private int mCurrentSelectedPosition = 0;
    /**
     * Changed through setCallSelectItemOnActivityCreated, which only has an effect if it is called
     * before onActivityCreated.
     */
    private boolean mNeedToSelectItemOnActivityCreated = true;
    private ArrayAdapter<String> mNavigationDrawerAdapter;

    private ActionBar getActionBar() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // Replays the saved selection, or the default 0, to the host as a user selection, so after
        // creation or recreation the host can show the matching content.
        if (mNeedToSelectItemOnActivityCreated)
            selectItem(mCurrentSelectedPosition, true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            // A host that lacks the interface fails at attach time with a clear message instead of
            // later, at the first callback.
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
        }
        List<String> adapterTabList = new ArrayList<>();

        // The order of the entries fixes the positions the host receives, from 0 for the first
        // entry to 5 for the last; inserting an entry shifts every later position.
        adapterTabList.add(getString(R.string.local_library));
        adapterTabList.add(getString(R.string.folder_explorer));
        adapterTabList.add("SoundCloud");
        adapterTabList.add(getString(R.string.history));
        adapterTabList.add(getString(R.string.my_mixes));
        adapterTabList.add(getString(R.string.close_library));

        // getActionBar() needs the host's support action bar to exist by now; the themed context
        // makes the rows follow the action bar's theme.
        mNavigationDrawerAdapter = new ArrayAdapter<>(
                getActionBar().getThemedContext(),
                android.R.layout.simple_list_item_1,
                adapterTabList);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDrawerListView = (ListView) inflater.inflate(
                R.layout.fragment_navigation_drawer, container, false);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position, true);
            }
        });

        mDrawerListView.setAdapter(mNavigationDrawerAdapter);
        // Re-checks the stored position whenever the view is recreated.
        mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
        return mDrawerListView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // mDrawerToggle exists only after setUp. The toggle consumes the home button press to open
        // or close the drawer.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    public void selectItem(int position, boolean fromUser) {
        // The drawer is closed only once setUp has provided it.
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        boolean doContinue;
        // The host can veto the change by returning false; with no attached host the change is
        // accepted.
        if (mCallbacks != null) {
            doContinue = mCallbacks.onNavigationDrawerItemSelected(position);
        } else {
            doContinue = true;
        }

        if (mDrawerListView != null) {
            // Only user selections can move the stored position. Example: the current position is
            // 0, the user taps 2 and the host returns false, so row 0 is checked again and the
            // position stays 0. With fromUser false the host is still called, but the position
            // never changes.
            if (fromUser) {
                if (doContinue) {
                    mCurrentSelectedPosition = position;
                }
                mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
            } else {
                mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
            }
        }
    }

    public void setCallSelectItemOnActivityCreated(boolean callSelectItemOnActivityCreated) {
        mNeedToSelectItemOnActivityCreated = callSelectItemOnActivityCreated;
    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // Keeps the drawer's container view so selectItem can close exactly that drawer.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        mDrawerToggle = new ActionBarDrawerToggle(
                getActivity(),
                mDrawerLayout,
                R.string.open_navigation,
                R.string.close_navigation
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // The drawer can finish closing after the fragment has been removed, when
                // getActivity() may be null, so the menu is refreshed only while the fragment is
                // added.
                if (!isAdded()) return;
                getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) return;
                getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }
        };

        // syncState is posted so it runs after the current setup pass, once the DrawerLayout has
        // applied its open or closed state, which keeps the indicator in step.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        // The toggle becomes the drawer's listener, so its indicator and the menu refresh above
        // follow drawer movements.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    public interface NavigationDrawerCallbacks {
        boolean onNavigationDrawerItemSelected(int position);
    }
}
