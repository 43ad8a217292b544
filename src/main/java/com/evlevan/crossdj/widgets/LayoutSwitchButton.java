/*
 * Radio button that paints a solid dark fill and a 2 px black border beneath its normal drawing.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RadioButton;

public class LayoutSwitchButton extends RadioButton
{

	Paint borderPainter = new Paint ();
	Paint backgroundGradientPainter = new Paint ();

    public LayoutSwitchButton (Context context)
    {
        super (context);
	    borderPainter.setStyle (Paint.Style.STROKE);
	    borderPainter.setStrokeWidth (2);
    }

    public LayoutSwitchButton (Context context, AttributeSet attrs)
    {
        this (context, attrs, 0);
    }

    public LayoutSwitchButton (Context context, AttributeSet attrs, int defStyle)
    {
        super (context, attrs, defStyle);
	    borderPainter.setStyle (Paint.Style.STROKE);
	    borderPainter.setStrokeWidth (2);
	    for (int i = 0, nAttrs = attrs.getAttributeCount (); i < nAttrs; i++)
        {
            String name = attrs.getAttributeName (i);
            String value = attrs.getAttributeValue (i);
        }
    }

	@Override
	protected void onDraw (Canvas canvas)
	{
		canvas.drawRect (0,0,getWidth (), getHeight (), backgroundGradientPainter);
		// The border rect is inset 1 px so the 2 px stroke, which is centered on the edge, stays
		// inside the view.
		canvas.drawRect (1,1,getWidth ()-1, getHeight ()-1, borderPainter);
		// The base drawing runs last, so the text and button mark sit on top of the fill and
		// border.
		super.onDraw (canvas);
	}

	@Override
	protected void onSizeChanged (int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged (w, h, oldw, oldh);
		// Paint colors are assigned here on each size change, not in the constructors.
		backgroundGradientPainter.setColor (0xFF4C4E52);
		borderPainter.setColor (0xFF000000);
	}
}
