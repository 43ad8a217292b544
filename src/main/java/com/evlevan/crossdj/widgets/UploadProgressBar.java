/*
 * Its update methods may be called off the UI thread. Each one posts a Runnable, through
 * Activity.runOnUiThread when the context is an Activity and View.post otherwise.
 */
package com.evlevan.crossdj.widgets;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class UploadProgressBar extends ProgressBar {
	public UploadProgressBar(Context context) {
		super(context);
	}

	public UploadProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UploadProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void taskProgressListener(float progress) {
		// The cast truncates toward zero, so 42.9 shows as 42.
		final int _progress = (int) progress;
		Runnable runAnimation = new Runnable() {
			@Override
			public void run() {
				setProgress(_progress);
				invalidate();
			}
		};

		Context context = getContext();
		if(context instanceof Activity){
			((Activity)context).runOnUiThread(runAnimation);
		}else
			post(runAnimation);
	}

	public void taskStarted(String fileName) {
		Runnable runAnimation = new Runnable() {
			@Override
			public void run() {
				// Clears any earlier progress at the start of a task.
				setProgress(0);
			}
		};

		Context context = getContext();
		if(context instanceof Activity){
			((Activity)context).runOnUiThread(runAnimation);
		}else
			post(runAnimation);
	}
}
