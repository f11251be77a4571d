/*
 * Zooms a view in by moving it along the camera's depth axis from 1300 to 0 over 500 ms at a
 * linear rate, about the pivot (cx, cy). The constructors without coordinates leave the pivot at
 * (0, 0).
 */
package com.veldero.reader.ui.widget;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

public class Custom2Animation extends Animation{
	
	private float cx,cy;
	
	Camera camera = new Camera();
	
	/**
     * Constructor used when the animation is loaded from a resource.
     *
     * @param context Application context to use
     * @param attrs Attribute set from which to read values
     */
    public Custom2Animation(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public Custom2Animation() {
     
    }

	public Custom2Animation(float cx, float cy) {
		this.cx = cx;
		this.cy = cy;
	}
    
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        final Matrix matrix = t.getMatrix();
        camera.save();
        // At time 0 the view is pushed back 1300 units and looks smallest; at 0.5 it is back 650
        // units; at 1 it is at its normal size.
        camera.translate(0, 0, 1300-1300*interpolatedTime);
        camera.getMatrix(matrix);
        // Moving by (-cx, -cy) before the camera matrix and by (cx, cy) after keeps (cx, cy) fixed
        // on screen.
        matrix.preTranslate(-cx, -cy);
        matrix.postTranslate(cx, cy);
        camera.restore();
    }

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		
	    // Applied on every initialize, so these replace any duration or interpolator set earlier.
	    setDuration(500);
	    setFillAfter(true);
	    setInterpolator(new LinearInterpolator());
	}
}
