/*
 * Panel layout that, once inflated, finds its buttons and gives each a size listener that scales
 * and places its icon from the button's new height. In landscape it also moves the keylock button
 * and the monitor layout into a column under the store button. The settings, quantize and keylock
 * buttons are registered as layout-change listeners on the activity's tutorial overlay after
 * inflation and on attach, and removed on detach. Outside edit mode the view's context is cast to
 * the main activity.
 */
package com.evlevan.crossdj;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.evlevan.crossdj.widgets.CrossButton;
import com.evlevan.crossdj.widgets.CrossButton.OnButtonSizeChangedListener;
import com.evlevan.crossdj.widgets.DynamicTutoView;

public final class MoreView extends RelativeLayout {

	/**
	 * mRecordBtn stays null when the inflated layout has no record button; the my-mixes button
	 * then gets the icon sizing instead.
	 */
	private CrossButton mRecordBtn = null, mAutomixBtn = null;
	/**
	 * mMyMixesBtn is kept as a plain View but is cast to CrossButton when it is sized.
	 */
	private View mMyMixesBtn, mAutomixShuffleBtn;
	private CrossButton mKeylockBtn, mQuantizeBtn, mSettingsBtn;
	/**
	 * Only repositioned in landscape, where it is placed under the keylock button.
	 */
	private RelativeLayout monitorLayout = null;
	
	public MoreView(Context context) {
		this(context, null);
	}
	
	public MoreView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public MoreView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Fields are set only in onFinishInflate, and keylock only outside edit mode, so each button
	 * is null-checked before it is handed to the overlay.
	 */
	private void registerViewLayoutForTuto(){
		// In the layout editor the context is not the activity, so the cast below would fail.
		if(isInEditMode())
			return;
		CrossDJActivity mainActivity = (CrossDJActivity) this.getContext();
		DynamicTutoView tutoOverLay = mainActivity.tutoView;
		if(tutoOverLay!=null){
			if(mSettingsBtn!=null)
				mSettingsBtn.addOnLayoutChangeListener(tutoOverLay);
			if(mQuantizeBtn!=null)
				mQuantizeBtn.addOnLayoutChangeListener(tutoOverLay);
			if(mKeylockBtn!=null)
				mKeylockBtn.addOnLayoutChangeListener(tutoOverLay);
		}
	}
	
	/**
	 * Mirrors registration so the overlay stops getting layout events from buttons of a detached
	 * panel.
	 */
	private void unRegisterViewLayoutForTuto(){
		if(isInEditMode())
			return;
		CrossDJActivity mainActivity = (CrossDJActivity) this.getContext();
		DynamicTutoView tutoOverLay = mainActivity.tutoView;
		if(tutoOverLay!=null){
			if(mSettingsBtn!=null)
				mSettingsBtn.removeOnLayoutChangeListener(tutoOverLay);
			if(mQuantizeBtn!=null)
				mQuantizeBtn.removeOnLayoutChangeListener(tutoOverLay);
			if(mKeylockBtn!=null)
				mKeylockBtn.removeOnLayoutChangeListener(tutoOverLay);
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Re-registers on each attach, since detach removes the listeners.
		registerViewLayoutForTuto();
	};
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		unRegisterViewLayoutForTuto();
		
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		monitorLayout = (RelativeLayout) findViewById(R.id.monitorCueLayout);
		mSettingsBtn =(CrossButton) findViewById(R.id.settingsButton);
		// Sizing runs in the will-change callback so padding and icon matrix are set before the
		// new size takes effect.
		mSettingsBtn.setOnButtonSizeChangedListener(new OnButtonSizeChangedListener() {
			
			@Override
			public void onButtonSizeWillChange(int width, int height, int oldWidth,
					int oldHeight) {
				sizeButton(mSettingsBtn, height);
				
			}
			
			@Override
			public void onButtonSizeHasChanged(int width, int height, int oldWidth,
					int oldHeight) {
				
			}
		});
		
		// The tutorial button may be missing from a layout, so every use of it is null-checked.
		final CrossButton tutoButton = (CrossButton) findViewById(R.id.tutoButton);
		if(tutoButton!=null)
			tutoButton.setOnButtonSizeChangedListener(new OnButtonSizeChangedListener() {
				
				@Override
				public void onButtonSizeWillChange(int width, int height, int oldWidth,
						int oldHeight) {
					// Same scale as sizeButton, but the icon is shifted right by the padding
					// instead of left. Example: height 100 px, inset 10 px, icon 16x20, density 2
					// gives buttonWidth 80, coef 2, translation 20+32=52, so left padding is 52
					// and the icon moves 52 right and 20 down.
					float buttonWidth = (height - (getResources().getDimension(R.dimen.btn_more_inset)*2)) ;
					Drawable icon = tutoButton.getDrawable();
					float coef =  (buttonWidth/2f / (float) icon.getIntrinsicHeight());
					float dp = getResources().getDisplayMetrics().density;
					int translation = (int) (10f * dp + ((float) icon.getIntrinsicWidth() * coef));
					tutoButton.setPadding(translation, tutoButton.getPaddingTop(), tutoButton.getPaddingRight(), tutoButton.getPaddingBottom());
					Matrix matrix = new Matrix();
					matrix.setScale(coef, coef);
					matrix.postTranslate(translation, buttonWidth/4f);
					tutoButton.setImageMatrix(matrix);
					
				}
				
				@Override
				public void onButtonSizeHasChanged(int width, int height, int oldWidth,
						int oldHeight) {
					
				}
			});	
		
		mQuantizeBtn =(CrossButton) findViewById(R.id.quantizeButton);
		mQuantizeBtn.setOnButtonSizeChangedListener(new OnButtonSizeChangedListener() {
			
			@Override
			public void onButtonSizeWillChange(int width, int height, int oldWidth,
					int oldHeight) {
				sizeButton(mQuantizeBtn, height);
				
			}
			
			@Override
			public void onButtonSizeHasChanged(int width, int height, int oldWidth,
					int oldHeight) {
				
			}
		});
		
		// Unlike the tutorial button, the store button is not null-checked and must exist in every
		// layout.
		final CrossButton storeButton = (CrossButton) findViewById(R.id.storeButton);
		storeButton.setOnButtonSizeChangedListener(new OnButtonSizeChangedListener() {
			
			@Override
			public void onButtonSizeWillChange(int width, int height, int oldWidth,
					int oldHeight) {
				sizeButton(storeButton,height);
				
			}
			
			@Override
			public void onButtonSizeHasChanged(int width, int height, int oldWidth,
					int oldHeight) {
				
			}
		});
		
		// Record, automix and keylock wiring, tutorial registration and the landscape layout are
		// skipped in the layout editor.
		if(!this.isInEditMode()){
			Context c = getContext();
			c.getResources().getString(R.string.app_name);
			
			
			mRecordBtn = (CrossButton) findViewById(R.id.recordMoreViewButton);		
			mMyMixesBtn = findViewById(R.id.myMixesButton);
			
			// Exactly one of record and my-mixes gets the sizing listener; if there is no record
			// button, the my-mixes view must be a CrossButton.
			if (mRecordBtn != null) {
				mRecordBtn.setOnButtonSizeChangedListener(new OnButtonSizeChangedListener() {
					
					@Override
					public void onButtonSizeWillChange(int width, int height,
							int oldWidth, int oldHeight) {
						sizeButton(mRecordBtn, height);
					}
					
					@Override
					public void onButtonSizeHasChanged(int width, int height,
							int oldWidth, int oldHeight) {
						
					}
				});
				mRecordBtn.setTextColor(Color.WHITE);
			}
			else{
				((CrossButton) mMyMixesBtn).setOnButtonSizeChangedListener(new OnButtonSizeChangedListener() {
					
					@Override
					public void onButtonSizeWillChange(int width, int height,
							int oldWidth, int oldHeight) {
						
						sizeButton((CrossButton) mMyMixesBtn, height);
					}
					
					@Override
					public void onButtonSizeHasChanged(int width, int height,
							int oldWidth, int oldHeight) {
						
					}
				});
			}
			
			
			
			mAutomixShuffleBtn = findViewById(R.id.autoMixListButton);
			
			mAutomixBtn = (CrossButton) findViewById(R.id.autoMixButton);
			mAutomixBtn.setOnButtonSizeChangedListener(new OnButtonSizeChangedListener() {
				
				@Override
				public void onButtonSizeWillChange(int width, int height,
						int oldWidth, int oldHeight) {
					
					sizeButton(mAutomixBtn, height);
				}
				
				@Override
				public void onButtonSizeHasChanged(int width, int height,
						int oldWidth, int oldHeight) {
					
				}
			});
			
			mKeylockBtn = (CrossButton) findViewById(R.id.keylockButton);
			mKeylockBtn.setOnButtonSizeChangedListener(new OnButtonSizeChangedListener() {
				
				@Override
				public void onButtonSizeWillChange(int width, int height,
						int oldWidth, int oldHeight) {
					// Same placement as the tutorial button: the icon sits to the right of a left
					// padding of 10 dp plus the scaled icon width.
					float buttonWidth = (height - (getResources().getDimension(R.dimen.btn_more_inset)*2)) ;
					Drawable icon = mKeylockBtn.getDrawable();
					float coef =  (buttonWidth/2f / (float) icon.getIntrinsicHeight());
					float dp = getResources().getDisplayMetrics().density;
					int translation = (int) (10f * dp + ((float) icon.getIntrinsicWidth() * coef));
					mKeylockBtn.setPadding(translation, mKeylockBtn.getPaddingTop(), mKeylockBtn.getPaddingRight(), mKeylockBtn.getPaddingBottom());
					Matrix matrix = new Matrix();
					matrix.setScale(coef, coef);
					matrix.postTranslate(translation, buttonWidth/4f);
					mKeylockBtn.setImageMatrix(matrix);
				}
				
				@Override
				public void onButtonSizeHasChanged(int width, int height,
						int oldWidth, int oldHeight) {
					
				}
			});
			
			int screenOrientation = getResources().getConfiguration().orientation;
			// Outside edit mode the store button is always shown and the tutorial button always
			// hidden.
			storeButton.setVisibility(VISIBLE);
			if(tutoButton!=null)
				tutoButton.setVisibility(GONE);
			if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE){
				// In landscape the keylock button stacks below the store button, with a default
				// margin above it.
				RelativeLayout.LayoutParams keylockParam = (LayoutParams) mKeylockBtn.getLayoutParams();
				keylockParam.addRule(RelativeLayout.BELOW, R.id.storeButton);
				// A value of 0 clears the top-alignment rules so they do not conflict with BELOW.
				keylockParam.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
				keylockParam.topMargin = getResources().getDimensionPixelSize(R.dimen.default_margin);
				keylockParam.addRule(RelativeLayout.ALIGN_TOP,0);
				
				RelativeLayout.LayoutParams monitorParam = (LayoutParams) monitorLayout.getLayoutParams();
				// Puts the monitor layout under keylock, with the same left and right edges, so
				// the three form one column.
				monitorParam.addRule(RelativeLayout.BELOW, R.id.keylockButton);
				monitorParam.addRule(RelativeLayout.ALIGN_LEFT, R.id.keylockButton);
				monitorParam.addRule(RelativeLayout.ALIGN_RIGHT, R.id.keylockButton);
			}
			
			// Registers the buttons just found; onAttachedToWindow registers them again on each
			// later attach.
			registerViewLayoutForTuto();
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	/**
	 * Scales the icon to half the inner height and centres it vertically. Example: height 100 px,
	 * inset 10 px, icon 16x20, density 2 gives buttonWidth 80, coef 2 (icon becomes 32x40) and
	 * translation 32. Left padding becomes 20+32=52, and the icon is shifted 32 left and 20 down
	 * (20+40+20=80).
	 */
	private void sizeButton(CrossButton button, int height){
		
		float buttonWidth = (height - (getResources().getDimension(R.dimen.btn_more_inset)*2)) ;
		Drawable icon = button.getDrawable();
		float coef =  (buttonWidth/2f / (float) icon.getIntrinsicHeight());
		float dp = getResources().getDisplayMetrics().density;
		float translation = ((float) icon.getIntrinsicWidth() * coef);
		// Only the left padding changes; the other three sides are kept as they are.
		button.setPadding((int) (10f * dp + translation), button.getPaddingTop(), button.getPaddingRight(), button.getPaddingBottom());
		Matrix matrix = new Matrix();
		matrix.setScale(coef, coef);
		// The scale is applied first, so the translation is in view pixels and is not scaled
		// again.
		matrix.postTranslate(-translation, buttonWidth/4f);
		button.setImageMatrix(matrix);
	}
}
