/*
 * Shows the signed-in SoundCloud account header above the same remote library list its parent
 * loads. On a session mode change it checks the SoundCloud auth token. With no token it swaps in
 * the Go+ welcome screen. Otherwise it fetches five account properties on the thread pool, and
 * userInfoRetrieved fills in the name, counts and avatar. While a search filter is set, the
 * account header is hidden.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.loader.content.Loader;

import com.evlevan.common.controllers.MobileServices;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.common.objects.RemoteMediaDesc;
import com.evlevan.crossdj.CollectionActivity;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.utils.RetrieveUserInfoTask;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.List;

/**
 * A simple {@link androidx.fragment.app.Fragment} subclass.
 */
public final class SoundCloudLoggedFragment extends SoundCloudLibraryFragment
        implements MixSession.ModeListener, RetrieveUserInfoTask.UserInfoRetrievalListener {

    // ===========================================================
    // Fields
    // ===========================================================

    private View mLoggedAccountLayout;
    private View mProgressView;

    // ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================

    @Override
    protected View createMainView(LayoutInflater inflater, ViewGroup container) {
        // The layout must contain soundcloudLoggedAccount and the logged* views that onViewCreated
        // and userInfoRetrieved look up.
        return inflater.inflate(R.layout.soundcloud_account_layout, container, false);
    }

    @Override
    protected Uri getDefaultContentUri() {
        return Uri.parse("remote-track://SoundCloud Go+/");
    }

    @Override
    public void modeHasChanged() {
        // check if we logged out of the service
        final DjMixRemoteMedia.RemoteServices remoteService = DjMixRemoteMedia.RemoteServices.SOUNDCLOUD;
        DjMixRemoteMedia remoteMedia = MixSession.getDjMixInstance().remoteMedia();
        String authToken = remoteMedia.getAuthToken(remoteService);
        // An empty or null token means the user is logged out, so the welcome screen replaces this
        // fragment through the host activity.
        if (TextUtils.isEmpty(authToken))
            ((CollectionActivity) getActivity()).replaceFragment(new SoundCloudGoPlusWelcomeFragment());
        else {
            // userInfoRetrieved reads these five keys and ignores any map with fewer than five
            // entries.
            final String[] propertyKeys = {
                    "UserName",
                    "UserImageUrl",
                    "followers_count",
                    "track_count",
                    "public_favorites_count"
            };
            // Runs on the shared thread pool executor, with the auth token as the task's only
            // argument.
            new RetrieveUserInfoTask(mProgressView, remoteService, propertyKeys, this)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, authToken);
        }
    }

    @Override
    public void modeWillChange() {
    }

    @Override
    public Loader<List<RemoteMediaDesc>> onCreateLoader(int id, Bundle args) {
        // Header visibility is updated on every loader creation, pagination included: shown with
        // no filter, gone while searching.
        if (mLoggedAccountLayout != null)
            mLoggedAccountLayout.setVisibility(TextUtils.isEmpty(mFilterText) ? View.VISIBLE : View.GONE);
        return super.onCreateLoader(id, args);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Logout here replaces this fragment directly through the host activity rather than using
        // the parent's welcome navigation. Login falls through to the parent.
        if (id == R.id.cloud_logout) {
            if (MixSession.getDjMixInstance() != null) {
                MixSession.getDjMixInstance().remoteMedia().setRemoteMediaLogout(DjMixRemoteMedia.RemoteServices.SOUNDCLOUD);
            }
            CollectionActivity hostActivity = (CollectionActivity) getActivity();
            hostActivity.replaceFragment(new SoundCloudGoPlusWelcomeFragment());
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        MixSession.registerModeListener(this);
    }

    @Override
    public void onStop() {
        MixSession.unRegisterModeListener(this);
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mLoggedAccountLayout = view.findViewById(R.id.soundcloudLoggedAccount);
        MobileServices.Analytics.INSTANCE.logEvent(getContext(), "open_SoundCloud_logged", null);
    }

    @Override
    public void userInfoRetrieved(HashMap<String, String> userInfo) {
        // Returns early if the activity is gone or fewer than five properties came back, so
        // partial data never reaches the views.
        if (userInfo.size() < 5 || getActivity() == null)
            return;
        View mainView = getView();
        ((TextView) mainView.findViewById(R.id.loggedName)).setText(userInfo.get("UserName"));
        ((TextView) mainView.findViewById(R.id.loggedFollowers)).setText(userInfo.get("followers_count"));
        ((TextView) mainView.findViewById(R.id.loggedStreams)).setText(userInfo.get("track_count"));
        ((TextView) mainView.findViewById(R.id.loggedFavorites)).setText(userInfo.get("public_favorites_count"));
        ImageView imageView = mainView.findViewById(R.id.loggedAvatar);
        // Picasso loads the avatar asynchronously, resized to avatar_size on both sides and
        // center-cropped.
        Picasso.get()
                .load(userInfo.get("UserImageUrl"))
                .resizeDimen(R.dimen.avatar_size, R.dimen.avatar_size)
                .centerCrop()
                .into(imageView);
    }
}
