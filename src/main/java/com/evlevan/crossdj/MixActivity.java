/*
 * Shows one mix passed in through the launching Intent: its title, comment and cover image, plus a
 * seek bar whose background is painted as a row of evenly spaced vertical bars. A custom action
 * bar holds Edit and Save buttons that switch the title and comment fields between read-only and
 * editable. onCreate must run before any click arrives, since it fills every view field that
 * onClick touches and attaches this activity as the buttons' listener.
 */
package com.evlevan.crossdj;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;

public class MixActivity extends Activity implements View.OnClickListener {

    View mixActionCancel;
    View mixActionSave;
    View mixActionEdit;
    EditText mixNameView;
    private EditText mixCommentsView;
    ImageView mixCoverView;
    /**
     * Id of the mix from the "mix_id" extra, or -1 when the Intent carries none.
     */
    long mixId;
    MediaPlayer mPlayer;

    @Override
    public void onClick(View v) {
        // Edit and Save take turns: exactly one of them is visible at a time, and the two text
        // fields are editable only while Save is the one showing.
        switch (v.getId()) {
            case R.id.mixActionEdit:
                mixNameView.setEnabled(true);
                mixCommentsView.setEnabled(true);
                mixActionEdit.setVisibility(View.GONE);
                mixActionSave.setVisibility(View.VISIBLE);
        break;
            case R.id.mixActionSave:
                mixNameView.setEnabled(false);
                mixCommentsView.setEnabled(false);
                mixActionSave.setVisibility(View.GONE);
                mixActionEdit.setVisibility(View.VISIBLE);
                break;
        }

    }

    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_mixes_activity);

        // Inflated with no parent because the action bar, not the activity layout, becomes its
        // host as the custom view.
        ViewGroup contentView = (ViewGroup) getLayoutInflater().inflate(R.layout.mix_action_bar, null);
        ActionBar actionBar = getActionBar();
		/*
		 * The FLAG_DISPLAY_SHOW_CUSTOM flag is implied when setting a custom
		 * view, but it is a best practice to apply it explicitly.
		 */
        final int changeBits = 4 & 1;
        actionBar.setDisplayShowCustomEnabled(true);

        actionBar.setCustomView(contentView);

        // The edit buttons belong to the action bar view, so they are looked up in it and not
        // through the activity's own findViewById.
        mixActionEdit = contentView.findViewById(R.id.mixActionEdit);
        mixActionEdit.setOnClickListener(this);
        mixActionSave = contentView.findViewById(R.id.mixActionSave);
        mixActionSave.setOnClickListener(this);

        Intent stationsIntent = getIntent();
        mixId = stationsIntent.getLongExtra("mix_id", -1);
        mixNameView = (EditText) findViewById(R.id.mixName);
        mixNameView.setText(stationsIntent.getStringExtra("mix_title"));
        // Both text fields start disabled, so the mix details stay read-only until Edit is tapped.
        mixNameView.setEnabled(false);
        mixCommentsView = (EditText) findViewById(R.id.mixComments);
        mixCommentsView.setText(stationsIntent.getStringExtra("mix_comment"));
        mixCommentsView.setEnabled(false);
        mixCoverView = (ImageView) findViewById(R.id.mixCover);
        // createFromPath yields null when the path can't be decoded into an image; the cover view
        // then keeps whatever the layout gave it.
        Drawable coverFromPath = Drawable.createFromPath(stationsIntent.getStringExtra("mix_cover"));
        if(coverFromPath !=null){
        mixCoverView.setImageDrawable(coverFromPath);
        }

        BarDrawable drawable = new BarDrawable();
        SeekBar listMixPlayerView = (SeekBar) findViewById(R.id.mixPlayer);
        listMixPlayerView.setBackground(drawable);
        // With the progress drawable removed, only the bar pattern shows behind the thumb.
        listMixPlayerView.setProgressDrawable(null);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Draws 8 dp wide vertical bars at a 20 dp pitch; the geometry is filled in by onBoundsChange,
     * and width starts at 0, so nothing is drawn before bounds are set.
     */
    private class BarDrawable extends Drawable {

        Paint mPainter;
        float sizeRectangle = 1.0f;
        int width = 0;
        float paddingLeft = 0.0f;
        float paddingRight = 0.0f;
        float paddingTop = 0.0f;
        float paddingBottom = 0.0f;

        public BarDrawable() {
            mPainter = new Paint();
            mPainter.setColor(0xff3a3c41);
        }

        @Override
        public void draw(Canvas canvas) {
            DisplayMetrics displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
            float density = displayMetrics.density;
            float size = 8 * density;
            // With density 2 and a 400 px wide bound: pitch 40, bars 16 px wide, width limit 350,
            // so bars start at x = 0, 40, ..., 320, nine in all, each from y 10 to the bottom edge
            // minus 10.
            for(float i=paddingLeft;i<width;i+=sizeRectangle) {
                canvas.drawRect(i,paddingTop,i+size,getBounds().bottom-paddingBottom,mPainter);
            }
        }

        @Override
        public void setAlpha(int i) {

        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {

        }

        @Override
        public int getOpacity() {
            return 0;
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);
            DisplayMetrics displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
            float density = displayMetrics.density;
            // All sizes are dp values scaled by the screen density; the right padding is taken off
            // the usable width, so the last bar starts before the right edge minus 25 dp.
            sizeRectangle = 20 * density;
            paddingLeft = 0 * density;
            paddingRight = 25 * density;
            paddingBottom = paddingTop = 5 * density;
            width = bounds.right - bounds.left - (int) paddingRight;
        }
    }

}
