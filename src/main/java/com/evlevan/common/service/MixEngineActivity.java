/*
 * Base activity that starts and binds a music service while it is visible and exposes the bound
 * IMusicService to subclasses. onStart starts the service class a subclass supplies and binds to
 * it. Once connected, the binder is wrapped and doSomeMixSessionInit runs, and onStop unbinds.
 * Nothing is started when a DjMixSession instance already exists.
 */
package com.evlevan.common.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.appcompat.app.AppCompatActivity;

import com.evlevan.common.djmix.DjMixSession;

public abstract class MixEngineActivity extends AppCompatActivity {

	public interface MixEngineConnectionListener {
		void onMixEngineAvailable();
	}

	/**
	 * Non-null only between onServiceConnected and onStop or a disconnect, so subclasses must
	 * check for null.
	 */
	protected IMusicService mIMusicService = null;

	private boolean mBound = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();

		final Class<? extends MixEngineService> musicServiceClass = getMusicServiceClass();
		if (DjMixSession.instance == null && musicServiceClass != null) {
			Intent serviceIntent = new Intent(this, musicServiceClass);
			ComponentName cn = null;
			try {
				cn = startService(serviceIntent);
			} catch (IllegalStateException ignored) {
				ignored.printStackTrace();
			}
			// A null ComponentName, whether from a failed start or from the caught
			// IllegalStateException, skips the bind.
			if (cn != null) {
				mBound = bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	@Override
	protected void onStop() {
		if (mBound) {
			unbindService(mConnection);
			mBound = false;
		}
		mIMusicService = null;
		super.onStop();
	}

	// Returning null skips starting and binding the service.
	protected Class<? extends MixEngineService> getMusicServiceClass() {
		return null;
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder service) {
			mIMusicService = IMusicService.Stub.asInterface(service);
			doSomeMixSessionInit();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mIMusicService = null;
		}
	};

	/**
	 * Hook for subclasses, called right after the service connects and the binder is wrapped; it
	 * does nothing here.
	 */
	protected void doSomeMixSessionInit() {
	}
}
