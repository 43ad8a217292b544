/*
 * Adds two custom drawable states to an EditText, editable and editMode, so state-list drawables
 * can show whether the text may be edited and whether it is being edited. setTextEditable sets the
 * first along with focusability. Edit mode is on only while the field is both editable and
 * focused.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.EditText;

import com.evlevan.crossdj.R;

public class SmartEditText extends EditText {
	
	private static final int[] STATE_EDITABLE  = {R.attr.state_editable };
	private static final int[] STATE_EDITMODE  = {R.attr.state_editMode };
	
	private boolean mCanEdit = false;
	private  boolean mEditMode = false;

	public SmartEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SmartEditText(Context context) {
		super(context);
	}
	
	public SmartEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public boolean canEditText(){
		return mCanEdit;
	}
	
	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
	    // Two extra slots are reserved, one for each custom state that may be merged in.
	    final int[] drawableState = super.onCreateDrawableState(extraSpace + 2);
	    if(mCanEdit){
	    	mergeDrawableStates(drawableState, STATE_EDITABLE);
	    }
	    if(mEditMode){
	    	mergeDrawableStates(drawableState, STATE_EDITMODE);
	    }
	 
	    return drawableState;
	}
	
	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
	    // A focus gain on a field that is not editable leaves edit mode off.
	    mEditMode = mCanEdit && focused;
	    super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}
	
	public void setTextEditable(boolean canEdit){
		mCanEdit = canEdit;
		if(canEdit){
			setFocusable(true);
			setFocusableInTouchMode(true);
		}else{
			setFocusable(false);
		}
		invalidate();
		// refreshDrawableState re-runs onCreateDrawableState so the editable state shows
		// immediately.
		refreshDrawableState();
	}

}
