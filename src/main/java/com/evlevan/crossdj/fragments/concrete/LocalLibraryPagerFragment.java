/*
 * Hosts the local library as a five-page swipeable pager (playlists, songs, albums, artists,
 * genres) with a tab strip and a back button. A private FragmentPagerAdapter caches one
 * AbstractSongsFragment per page, creates pages lazily and saves and restores them through the
 * child fragment manager. A page can swap itself for another fragment, for example to drill into a
 * list, through the shared ChangeFragmentListener. The listener swaps the fragment in the current
 * slot and forces the pager to drop the old one. Back, deck loading, navigation and selection
 * commands from CollectionActivity are forwarded to whichever page is showing. The action bar
 * title is updated by each page when it becomes the primary item.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import com.evlevan.common.controllers.MobileServices;
import com.evlevan.common.utils.Utils;
import com.evlevan.common.view.CrossViewPager;
import com.evlevan.common.widgets.PagerSlidingTabStrip;
import com.evlevan.crossdj.CollectionActivity;
import com.evlevan.crossdj.CrossFragmentInterface;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.billing.CrossBillingController;
import com.evlevan.crossdj.fragments.generic.AbstractSongsFragment;
import com.evlevan.crossdj.utils.CrossUtils;

import java.util.ArrayList;

public class LocalLibraryPagerFragment extends Fragment implements CrossFragmentInterface {

    /**
     * Fixes the page count; the adapter's cache, getCount and the getItem and getPageTitle
     * switches all assume positions 0 to 4.
     */
    public static final int PAGE_NUMBER = 5;

    private CrossViewPager mLibraryPager;
    private CollectionViewPagerAdapter mPagerAdapter;
    private final static String PAGE_INDEX_KEY = "page_index";

    /**
     * Shared by every page, so any page, including replacement pages, can ask the pager to swap
     * the fragment in the current slot.
     */
    AbstractSongsFragment.ChangeFragmentListener mChangeFragmentListener = new AbstractSongsFragment.ChangeFragmentListener() {
        @Override
        public void onNeedToChangeFragment(Fragment oldFragment, Fragment newFragment, Fragment.SavedState savedState) {
            // Passing this listener on lets the replacement page make its own replacement later.
            if (newFragment instanceof AbstractSongsFragment) {
                ((AbstractSongsFragment) newFragment).setChangeFragmentListener(this);
            }
            // The saved state is applied before setFragment adds the fragment, which is required
            // because FragmentManager accepts initial saved state only while a fragment is not yet
            // added.
            if (savedState != null)
                newFragment.setInitialSavedState(savedState);

            // Replacement always targets the visible page; notifyDataSetChanged then makes the
            // pager call getItemPosition, which reports the old fragment as gone.
            mPagerAdapter.setFragment(newFragment, mLibraryPager.getCurrentItem(), true);
            mPagerAdapter.notifyDataSetChanged();
        }

        @Override
        public void refreshTitleIfNeeded(AbstractSongsFragment<?> fragment) {
            if (getActivity() == null) return;

            // Only the visible page may write the action bar, so a background page that finishes
            // loading does not overwrite the title.
            if (mPagerAdapter.getItem(mLibraryPager.getCurrentItem()) == fragment) {
                fragment.generateTitleAndSubtitle(((AppCompatActivity) getActivity()).getSupportActionBar());
            }
        }
    };

    public FragmentPagerAdapter getPagerAdapter() {
        return mPagerAdapter;
    }

    public CrossViewPager getViewPager() {
        return mLibraryPager;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_library_pager, container, false);
        mLibraryPager = (CrossViewPager) rootView.findViewById(R.id.view_pager);
        //if this pager needs a margin
        boolean needsTopMargin = CrossUtils.isFullApp() || !CrossBillingController.Companion.getInstance().shouldDisplayAds();
        if (needsTopMargin) {
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) mLibraryPager.getLayoutParams();
            marginLayoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.margin_large);
        }
        mPagerAdapter = new CollectionViewPagerAdapter(getChildFragmentManager());
        mLibraryPager.setAdapter(mPagerAdapter);

        // Opens on page 1 (Songs) unless a page index was saved in the instance state.
        int pageNum = 1;
        if (savedInstanceState != null) {
            pageNum = savedInstanceState.getInt(PAGE_INDEX_KEY);
        }

        mLibraryPager.setCurrentItem(pageNum);
        // For example, a 4 dp margin between pages is 8 px on a screen with density 2.0.
        final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        mLibraryPager.setPageMargin(pageMargin);
        PagerSlidingTabStrip pagerHeader = (PagerSlidingTabStrip) rootView.findViewById(R.id.pager_header);
        pagerHeader.setViewPager(mLibraryPager);

        View backBtn = rootView.findViewById(R.id.FAB_back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CollectionActivity) getActivity()).onBackPressed();
            }
        });

        // Before Lollipop the back button's background is tinted with the theme's colorAccent,
        // combined with ADD blending.
        if (!Utils.hasLollipop()) {
            TypedValue colorAccentTypedValue = new TypedValue();
            getActivity().getTheme().resolveAttribute(R.attr.colorAccent, colorAccentTypedValue, true);
            int colorAccent = colorAccentTypedValue.data;
            backBtn.getBackground().setColorFilter(colorAccent, PorterDuff.Mode.ADD);
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        MobileServices.Analytics.INSTANCE.logEvent(getContext(), "open_LocalLibrary", null);
    }

    public boolean pageLeft() {
        return mLibraryPager.pageLeft();
    }

    public boolean pageRight() {
        return mLibraryPager.pageRight();
    }

    /**
     * fragmentPages caches one page per slot, with null until a page is created or restored.
     * fragmentToBeInvalidated holds the page just replaced until the pager asks for its position
     * once.
     */
    private class CollectionViewPagerAdapter extends FragmentPagerAdapter {

        private Fragment mCurrentFragment = null;
        private Bundle fragmentState = new Bundle();
        private ArrayList<AbstractSongsFragment<?>> fragmentPages;
        private Fragment fragmentToBeInvalidated = null;
        /**
         * Integer.MIN_VALUE means no slot is marked; a marked slot gets fragmentState as the
         * arguments of its new fragment once, and then the mark is cleared.
         */
        int restoredPosition = Integer.MIN_VALUE;

        public CollectionViewPagerAdapter(FragmentManager fm) {
            super(fm);
            // Pre-filling with nulls gives a list of size PAGE_NUMBER, so set(position, ...) works
            // for any position from 0 to 4.
            fragmentPages = new ArrayList<>(PAGE_NUMBER);
            for (int i = 0; i < PAGE_NUMBER; i++) {
                fragmentPages.add(null);
            }
        }

        private ActionBar getActionBar() {
            return ((AppCompatActivity) getActivity()).getSupportActionBar();
        }

        @Override
        public int getCount() {
            return PAGE_NUMBER;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.playlists);
                case 1:
                    return getString(R.string.songs);
                case 2:
                    return getString(R.string.albums);
                case 3:
                    return getString(R.string.artists);
                case 4:
                    return getString(R.string.genres);
                default:
                    return super.getPageTitle(position);
            }
        }

        @Override
        public Fragment getItem(int position) {
            //already there
            AbstractSongsFragment<?> fragment = fragmentPages.get(position);
            // A cached page is returned as is, so repeated calls, including those from the perform
            // methods, do not create new fragments.
            if (fragment != null) return fragment;
            //not there, create it
            switch (position) {
                case 0:
                    if (restoredPosition == position) {
                        fragment = new PlaylistsFragment();
                        fragment.setArguments(fragmentState);

                        restoredPosition = Integer.MIN_VALUE;
                        break;
                    }
                    fragment = new PlaylistsFragment();
                    break;

                case 1:
                    fragment = new SongsFragment();
                    if (restoredPosition == position) {

                        fragment.setArguments(fragmentState);

                        restoredPosition = Integer.MIN_VALUE;
                        break;
                    }
                    break;

                case 2:
                    if (restoredPosition == position) {
                        fragment = new AlbumsFragment();
                        fragment.setArguments(fragmentState);

                        restoredPosition = Integer.MIN_VALUE;
                        break;
                    }
                    fragment = new AlbumsFragment();
                    break;

                case 3:
                    if (restoredPosition == position) {
                        fragment = new ArtistsFragment();
                        fragment.setArguments(fragmentState);

                        restoredPosition = Integer.MIN_VALUE;
                        break;
                    }
                    fragment = new ArtistsFragment();
                    break;

                case 4:
                    if (restoredPosition == position) {
                        new GenresFragment();
                        fragment = new GenresFragment();
                        fragment.setArguments(fragmentState);
                        restoredPosition = Integer.MIN_VALUE;
                        break;
                    }
                    fragment = new GenresFragment();
                    break;
            }
            // Each newly created page gets the shared listener and is cached before it is
            // returned.
            fragment.setChangeFragmentListener(mChangeFragmentListener);
            fragmentPages.set(position, fragment);
            return fragment;
        }

        @Override
        public int getItemPosition(Object object) {
            // Reports POSITION_NONE for the replaced fragment only once and then clears the
            // marker, so later checks of other pages use the default behavior.
            if (object == fragmentToBeInvalidated) {
                fragmentToBeInvalidated = null;
                return POSITION_NONE;
            }
            return super.getItemPosition(object);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            Fragment fragment = (Fragment) object;
            // Setting the title only when the primary item changes avoids rebuilding the action
            // bar each time the pager re-sets the same page.
            if (fragment != mCurrentFragment) {

                if (fragment != null && fragment instanceof CrossFragmentInterface) {
                    ((CrossFragmentInterface) fragment).generateTitleAndSubtitle(getActionBar());
                }

                mCurrentFragment = fragment;
            }
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            if (state != null) {
                Bundle bundle = (Bundle) state;
                bundle.setClassLoader(loader);
                Iterable<String> keys = bundle.keySet();
                FragmentManager fragmentManager = getChildFragmentManager();
                for (String key : keys) {
                    if (key.startsWith("fragmentPage")) {

                        int position = Integer.parseInt(key.substring(12));
                        AbstractSongsFragment<?> fragment = (AbstractSongsFragment<?>) fragmentManager.getFragment(bundle, key);
                        if (fragment != null) {
                            fragment.setMenuVisibility(false);
                            fragmentPages.set(position, fragment);
                            fragment.setChangeFragmentListener(mChangeFragmentListener);
                        }
                    }
                }
            }
        }

        @Override
        public Parcelable saveState() {
            // Stores a fragment reference for each created page under "fragmentPage" plus its
            // index, which restoreState parses back.
            Bundle bundle = new Bundle();
            FragmentManager fragmentManager = getChildFragmentManager();
            for (int i = 0; i < fragmentPages.size(); i++) {
                Fragment fragment = fragmentPages.get(i);
                if (fragment != null) {
                    fragmentManager.putFragment(bundle, "fragmentPage" + i, fragment);
                }
            }
            return bundle;
        }

        /**
         * Replaces the cached page at position. When doCommit is true, the new fragment is added
         * to the pager container under the old fragment's tag, the old fragment is removed, and
         * the change runs at once, so the pager's tag lookup finds the new fragment when it next
         * instantiates that position.
         */
        public void setFragment(Fragment newFragment, int position, boolean doCommit) {
            //save fragment before replacing it
            fragmentToBeInvalidated = fragmentPages.get(position);
            //set the new one as the new fragment to display at given index
            fragmentPages.set(position, (AbstractSongsFragment<?>) newFragment);

            if (doCommit) {
                FragmentManager fragmentManager = getChildFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.add(R.id.view_pager, newFragment, fragmentToBeInvalidated.getTag());
                transaction.remove(fragmentToBeInvalidated).commitAllowingStateLoss();
                fragmentManager.executePendingTransactions();
            }
        }
    }

    @Override
    public boolean performBackOperation() {
        // Every forwarded command goes to the page at the pager's current index, creating that
        // page if it does not exist yet.
        Fragment tmp = mPagerAdapter.getItem(mLibraryPager.getCurrentItem());
        if (tmp instanceof CrossFragmentInterface) {
            return ((CrossFragmentInterface) tmp).performBackOperation();
        }
        return false;
    }

    @Override
    public void performLoadInDeck(int deckId) {
        Fragment tmp = mPagerAdapter.getItem(mLibraryPager.getCurrentItem());
        if (tmp instanceof CrossFragmentInterface) {
            ((CrossFragmentInterface) tmp).performLoadInDeck(deckId);
        }
    }

    @Override
    public void performNavigation(int navigation) {
        Fragment tmp = mPagerAdapter.getItem(mLibraryPager.getCurrentItem());
        if (tmp instanceof CrossFragmentInterface) {
            ((CrossFragmentInterface) tmp).performNavigation(navigation);
        }
    }

    @Override
    public void performSelection(int selection) {
        Fragment tmp = mPagerAdapter.getItem(mLibraryPager.getCurrentItem());
        if (tmp instanceof CrossFragmentInterface) {
            ((CrossFragmentInterface) tmp).performSelection(selection);
        }
    }

    @Override
    public int getFirstVisibleIndex() {
        // Always 0; the pager itself keeps no list position.
        return 0;
    }

    @Override
    public void generateTitleAndSubtitle(ActionBar actionBar) {

    }

}
