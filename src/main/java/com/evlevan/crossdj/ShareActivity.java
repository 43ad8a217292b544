/*
 * Lets the user pick an upload service from a list, optionally inside a navigation drawer, and
 * shows either a login fragment or a share fragment for it, depending on whether the shared
 * MixSession remote media holds auth info for that service. onStart restores the chosen list
 * position from default shared preferences and replays onItemClick, and onStop saves the position
 * and service back. While started, the activity is DjMixJuce's static URL handler, and the
 * startActivity override sends every ACTION_VIEW intent with data through handleURL. A URI
 * delivered through onNewIntent is passed to remote media on a background task, and on success the
 * current service's fragment is rebuilt.
 */
package com.evlevan.crossdj;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixJuce;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.common.djmix.api.DjMixRemoteMedia.RemoteServices;
import com.evlevan.common.utils.Utils;
import com.evlevan.crossdj.adapters.UploadServiceAdapter;
import com.evlevan.crossdj.fragments.concrete.MixCloudLoginFragment;
import com.evlevan.crossdj.fragments.concrete.SoundCloudUploadLoginFragment;

import java.util.List;

public class ShareActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, DjMixJuce.UrlHandler {

	/**
	 * Argument key that carries the service name to ShareFragment; UPLOAD_SERVICE_INDEX_KEY is
	 * instead the preference key for the selected list position.
	 */
	public static final String UPLOAD_SERVICE_KEY = "upload_service";
	public static final String UPLOAD_SERVICE_INDEX_KEY = "upload_service_index";

	private DrawerLayout drawerLayout;
	private UploadServiceAdapter mUploadAdapter;
	private ActionBarDrawerToggle mDrawerToggle;

	private String mCurrentFragmentTag;
	private Bundle mMixInfos;

	/**
	 * Defaults used until onStart reads preferences; position 1 is the fallback when no index has
	 * been stored yet.
	 */
	private RemoteServices mCurrentService = RemoteServices.MIXCLOUD;
	private int mCurrentIndex = 1;

	public void shotItnow(){
		startActivity(new Intent(getApplicationContext(), FirebaseBindingAtivity.class));
	}

	/**
	 * True only for the menu key on LGE devices at API 16 or lower; onKeyDown then consumes the
	 * press and onKeyUp opens the options menu itself instead of the default handling.
	 */
	private boolean mightCrash(int keyCode) {
		return keyCode == KeyEvent.KEYCODE_MENU &&
				"LGE".equalsIgnoreCase(Build.BRAND) &&
				Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN;
	}

	private void setupDrawer() {
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

		mDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.open_drawer, R.string.close_drawer);
		drawerLayout.addDrawerListener(mDrawerToggle);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
	}

	@Override
	public void handleURL(String url){
		// With no session or remote media the URL is dropped without feedback.
		if (MixSession.getInstance()==null || MixSession.getInstance().remoteMedia()==null)
			return;

		// Marks the share screen as the origin of the browser launch for remote media.
		MixSession.getInstance().remoteMedia().handleUrlFromActivityId = DjMixRemoteMedia.HANDLE_URL_FROM_SHARE;
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// This fixed web URL only serves to query the apps that can view links; the real URL
		// replaces it once a handler is chosen. The first result flagged isDefault wins, otherwise
		// the first result, otherwise an implicit intent is used.
		intent.setData(Uri.parse("http://www.google.com"));
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		List<ResolveInfo> activities = getPackageManager().queryIntentActivities(intent, 0);
		boolean intentResolved = false;
		for (ResolveInfo activity : activities) {
			if (!activity.isDefault)
				continue;
			intent.setClassName(activity.activityInfo.packageName,
					activity.activityInfo.name);
			intent.setData(Uri.parse(url));
			intentResolved = true;
			break;
		}
		if (!intentResolved && activities.size() > 0) {
			intent.setClassName(activities.get(0).activityInfo.packageName,
					activities.get(0).activityInfo.name);
			intent.setData(Uri.parse(url));
			intentResolved = true;
		}

		if(!intentResolved) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		}
		// If nothing can handle the final intent, a toast is shown instead of starting it.
		ComponentName resolvedActivity = intent.resolveActivity(getPackageManager());
		if(resolvedActivity != null) {
			// Calls super directly because this class's startActivity override would send an
			// ACTION_VIEW intent back into handleURL again.
			super.startActivity(intent);
		} else {
			Toast.makeText(this, R.string.issue_handle_url, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Tags are the service name plus "::logged" or "::login", so MIXCLOUD without auth gives
	 * "MIXCLOUD::login". If the current tag already matches the auth state, nothing changes.
	 * Otherwise the old fragment is detached, which keeps it in the manager, and the new one is
	 * reattached by tag or created.
	 */
	public void manageFragmentBehaviour(RemoteServices service) {
		if (MixSession.getDjMixInstance()==null)
			return;

		boolean authInfos = MixSession.getDjMixInstance().remoteMedia().hasAuthInfo(service);
		FragmentManager fragmentManager = getSupportFragmentManager();

		String previousFragmentTag = mCurrentFragmentTag;

		if (!TextUtils.isEmpty(previousFragmentTag)){
			if (authInfos && TextUtils.equals(previousFragmentTag, service.name() + "::logged"))
				return;
			if (!authInfos && TextUtils.equals(previousFragmentTag, service.name() + "::login"))
				return;

			Fragment fragment = fragmentManager.findFragmentByTag(previousFragmentTag);
			if (fragment != null) {
				fragmentManager.beginTransaction().detach(fragment).commit();
			}
		}

		if (authInfos) {
			mCurrentFragmentTag = service.name() + "::logged";
			Fragment shareFragment = fragmentManager.findFragmentByTag(mCurrentFragmentTag);
			if (shareFragment == null) {
				// Writes the service name into the intent's mix_infos bundle, which then becomes
				// the fragment's arguments.
				mMixInfos.putString(UPLOAD_SERVICE_KEY, service.name());
				shareFragment = Fragment.instantiate(this, ShareFragment.class.getName(),
						mMixInfos);
				fragmentManager.beginTransaction()
						.add(R.id.share_frame_layout, shareFragment, mCurrentFragmentTag)
						.commit();
			} else {
				if (shareFragment.isDetached())
					fragmentManager.beginTransaction().attach(shareFragment).commit();
			}
		}
		else {
			mCurrentFragmentTag = service.name() + "::login";
			String fragmentClass = null;
			switch (service){
				case SOUNDCLOUD:
					fragmentClass = SoundCloudUploadLoginFragment.class.getName();
					break;
				case MIXCLOUD:
					fragmentClass = MixCloudLoginFragment.class.getName();
					break;
			}

			Fragment loginFragment = fragmentManager.findFragmentByTag(mCurrentFragmentTag);
			if (loginFragment == null) {
				// Login fragments get no arguments, unlike the share fragment.
				loginFragment = Fragment.instantiate(this, fragmentClass, null);
				fragmentManager.beginTransaction()
						.add(R.id.share_frame_layout, loginFragment, mCurrentFragmentTag)
						.commit();
			} else {
				if (loginFragment.isDetached())
					fragmentManager.beginTransaction().attach(loginFragment).commit();
			}
		}
		// Stored last so that onNewIntent and onStop use the service that is actually displayed.
		mCurrentService = service;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (mDrawerToggle != null)
			mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Orientation is set before super.onCreate and the layout are applied.
		Utils.forceLandscapeIfNeeded(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_activity);

		drawerLayout = (DrawerLayout) findViewById(R.id.uploadServiceDrawerLayout);
		if (drawerLayout != null)
			setupDrawer();

		ListView uploadServices = (ListView) findViewById(R.id.listUploadServices);
		uploadServices.setOnItemClickListener(this);

		mUploadAdapter = new UploadServiceAdapter(this);
		uploadServices.setAdapter(mUploadAdapter);

		mMixInfos = getIntent().getBundleExtra("mix_infos");

		// Without a mix_infos bundle there is nothing to share, so the app's launch activity is
		// started with FLAG_ACTIVITY_CLEAR_TASK and this screen finishes.
		if (mMixInfos == null) {
			Intent mainIntent = getBaseContext().getPackageManager()
					.getLaunchIntentForPackage(getBaseContext().getPackageName());
			mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(mainIntent);
			finish();
			return;
		}

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Highlights the adapter row whose service matches the saved name; the fragment itself is
		// chosen later by onStart using the saved index.
		String lastUseService = sharedPreferences.getString("last_upload_service",
				RemoteServices.MIXCLOUD.name());

		for (int i = 0; i < mUploadAdapter.getCount(); i++)
			if (lastUseService.equals(mUploadAdapter.getItem(i).uploadService.name())) {
				mUploadAdapter.setSelected(i);
				break;
			}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (drawerLayout != null)
			drawerLayout.removeDrawerListener(mDrawerToggle);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// onStart calls this with a null parent and view, so only position may be used here.
		RemoteServices selectedService = mUploadAdapter.getItem(position).uploadService;
		mCurrentIndex = position;
		manageFragmentBehaviour(selectedService);
		mUploadAdapter.setSelected(position);

		// The toggle exists only when the layout contains the drawer, so this also guards the
		// findViewById cast.
		if (mDrawerToggle != null) {
			DrawerLayout drawer = (DrawerLayout) findViewById(R.id.uploadServiceDrawerLayout);
			drawer.closeDrawers();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return mightCrash(keyCode) || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
		if (mightCrash(keyCode)) {
			this.openOptionsMenu();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		final Uri uri = intent.getData();
		if (MixSession.getDjMixInstance()==null){
			return;
		}
		// The remote-media call runs on a worker thread behind an indeterminate dialog;
		// onPostExecute runs on the main thread, where fragments can be changed.
		final ProgressDialog dialog = ProgressDialog.show(this, null,
				getString(R.string.loading), true);
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				return MixSession.getDjMixInstance().remoteMedia().anotherInstanceStarted(uri.toString());
			}

			@Override
			protected void onPostExecute(Boolean authSuccess) {
				if (dialog != null)
					dialog.dismiss();
				// On success the auth info now exists, so the login fragment for mCurrentService
				// is swapped for the share fragment.
				if (authSuccess) {
					manageFragmentBehaviour(mCurrentService);
				}
			}
		}.execute();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action buttons
		if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (mDrawerToggle != null) {
			// Syncs the drawer indicator with the drawer state restored after onCreate.
			mDrawerToggle.syncState();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Static registration; onStop clears it only if it still points here, so another
		// instance's registration is left alone.
		DjMixJuce.urlHandler = this;
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// A stored index of 0, for example, replays a click on adapter row 0, showing that
		// service's fragment.
		mCurrentIndex = sharedPreferences.getInt(UPLOAD_SERVICE_INDEX_KEY, mCurrentIndex);
		onItemClick(null, null, mCurrentIndex, 0);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (DjMixJuce.urlHandler == this)
			DjMixJuce.urlHandler = null;
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = sharedPreferences.edit();
		// apply saves asynchronously; both values are read back by onStart and onCreate.
		edit.putInt(UPLOAD_SERVICE_INDEX_KEY, mCurrentIndex).putString("last_upload_service", mCurrentService.name()).apply();
	}

	@Override
	public void startActivity(Intent intent) {
		// View intents with data are routed through handleURL, so browser launches from this
		// activity and its fragments share the same handler choice.
		if (TextUtils.equals(intent.getAction(), Intent.ACTION_VIEW) && intent.getData() != null) {
			handleURL(intent.getData().toString());
		}
		else {
			super.startActivity(intent);
		}
	}
}
