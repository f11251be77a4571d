/*
 * An Animation that, over five seconds with anticipate-overshoot timing, moves the view from depth
 * 1300 toward the camera while spinning it once about the Y axis, and keeps the end state. Each
 * frame builds a Camera transform into the Transformation's matrix.
 */
package com.veldero.reader.ui.widget;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.Transformation;

public class HCCustomAnimation extends Animation{
	
	public HCCustomAnimation(){
	}

	public HCCustomAnimation(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		super.applyTransformation(interpolatedTime, t);
		
		final Camera camera = new Camera();	
		final Matrix matrix = t.getMatrix();
        
		camera.save();		
		// Depth runs from 1300 at time 0 to 650 at 0.5 and 0 at 1. Overshoot can push the time
		// past 1, briefly giving negative depth and over 360 degrees.
		camera.translate(0, 0, 1300 - 1300 * interpolatedTime);
		camera.rotateY(360 * interpolatedTime);
		
        camera.getMatrix(matrix);
        // Together with the post-translate, this moves the pivot to the fixed point (50, 50)
        // rather than one derived from the view size.
        matrix.preTranslate(-50f, -50f);
        matrix.postTranslate(50f, 50f);
		camera.restore();

	}
	
	@Override
    public void initialize(int width, int height, int parentWidth,
            int parentHeight) {
        // Set here, these values replace any duration, fill or interpolator given in XML or
        // through the constructor.
        setDuration(5000);
        setFillAfter(true);
        setInterpolator(new AnticipateOvershootInterpolator());
        super.initialize(width, height, parentWidth, parentHeight);
    }

}
