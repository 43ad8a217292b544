/*
 * Fetches a set of user properties for one remote service in the background and hands them to a
 * listener on the UI thread. The progress view is shown in onPreExecute, and each key is looked up
 * in turn in doInBackground. In onPostExecute the view is hidden before the map, or null, is
 * passed on.
 */
package com.evlevan.crossdj.utils;

import android.os.AsyncTask;
import android.view.View;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;

import java.util.HashMap;

public class RetrieveUserInfoTask extends AsyncTask<String, Void, HashMap<String, String>>
{
	private UserInfoRetrievalListener mUserInfoListener;
	private View mProgressView;
	private DjMixRemoteMedia.RemoteServices mService;
	/**
	 * Every key is looked up in doInBackground, so this array must not be null there.
	 */
	private String[] mUserKeys;

	/**
	 * Creates a {@link RetrieveUserInfoTask} to get the user's informations
	 *
	 * @param progressView The progress view to hide or display while we retrieve info
	 * @param service The service to call to retrieve information about
	 * @param userKeys The keys to search for on this service
	 * @param userInfoListener An {@link UserInfoRetrievalListener} to get the result on a listener
	 */
	public RetrieveUserInfoTask( View progressView, DjMixRemoteMedia.RemoteServices service,
			String[] userKeys, UserInfoRetrievalListener userInfoListener ) {
		this.mProgressView = progressView;
		this.mService = service;
		this.mUserKeys = userKeys;
		this.mUserInfoListener = userInfoListener;
	}

	/**
	 * Retrieves the value of each requested user key from the service
	 *
	 * @param serviceCallbackStrings the first element must not be null for the retrieval to happen
	 * @return user infos returned by the service, or null if nothing was retrieved
	 */
	@Override
	protected HashMap<String, String> doInBackground( String... serviceCallbackStrings )
	{
		if ( serviceCallbackStrings.length < 1 )
		{
			return null; // Error
		}
		// Only a non-null first argument triggers the lookups; its value is not otherwise read.
		if ( serviceCallbackStrings[0] != null )
		{
			HashMap<String, String> result = new HashMap<>();

			for ( int i = 0 ; i < mUserKeys.length ; i++ )
			{
				// One blocking call per key. A key repeated in the array overwrites its earlier
				// entry in the map.
				result.put( mUserKeys[i], MixSession.getInstance().remoteMedia().getRemoteMediaUserProperty( mService, mUserKeys[i] ) );
			}
			return result;
		}
		return null;
	}

	/**
	 * Hides the progress view, if not null, and sends the result back to the listener, if not null.
	 *
	 * @param result The retrieved user infos, may be null
	 */
	@Override
	protected void onPostExecute( HashMap<String, String> result )
	{
		if ( mProgressView != null )
		{
			mProgressView.setVisibility( View.GONE );
		}

		if ( mUserInfoListener != null )
		{
			// The listener also receives null, both when no argument was passed and when the first
			// argument was null.
			mUserInfoListener.userInfoRetrieved( result );
		}
	}

	/**
	 * Displays the progress view, if not null
	 */
	@Override
	protected void onPreExecute()
	{
		if ( mProgressView != null )
		{
			mProgressView.setVisibility( View.VISIBLE );
		}
	}

	/**
	 * Listener to get the result of the user info retrieval task
	 */
	public interface UserInfoRetrievalListener
	{
		/**
		 * Forwards the results of the user info retrieval
		 *
		 * @param result User info
		 */
		void userInfoRetrieved( HashMap<String, String> result );
	}
}
