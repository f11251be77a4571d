/*
 * Joins a reader view's touch input to a gesture detector and owns that view's drawing thread. The
 * constructor builds the draw manager and starts its thread at once, so destroy must follow to end
 * it. Every gesture callback here returns false or does nothing.
 */
package com.veldero.reader.ui.widget.pdfview.wrapper2;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.veldero.reader.ui.widget.pdfview.PDFReaderView;

public class PDFEventManager implements GestureDetector.OnGestureListener
{
	
	private static final String TAG = "PDFEventManager";
	
	private PDFReaderView view;
	private GestureDetector gestureDetector;
	private PDFDrawManager drawManager;
	
	public PDFEventManager(PDFReaderView view)
	{
		this.view = view;
		this.gestureDetector = new GestureDetector(this);
		this.drawManager = new PDFDrawManager(view);
		this.drawManager.start();
	}
	
	
	/**
	 * Ends the draw thread; the view calls it when it leaves its window.
	 */
	public void destroy()
	{
		this.drawManager.setRunning(false);
	}

	public void gotoPage(int pageIndex)
	{
		// The draw manager's gotoPage ignores its argument; it only selects the mode that fills
		// the surface with the background colour and wakes the thread.
		this.drawManager.gotoPage(1);
	}

	@Override
	public boolean onDown(MotionEvent e)
	{
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY)
	{
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e)
	{
		
	}

	public boolean onOrderEvent()
	{
		return true;
	}

	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY)
	{
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e)
	{

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		return false;
	}

	public boolean onTouchEvent(View v, MotionEvent event)
	{
		// Returns the detector's result, which comes from the callbacks above.
		return this.gestureDetector.onTouchEvent(event);
	}

}
