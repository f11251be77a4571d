/*
 * Turns single-finger drags and two-finger pinches into page move and scale calls on the draw
 * manager, through one shared instance. A first finger down in DRAG mode records the start point,
 * and each later move passes the start and current points on. A second finger switches to ZOOM and
 * records the starting spacing and midpoint. Each pinch move then rescales by the ratio of the
 * current spacing to that starting spacing. Lifting a finger commits or resets the zoom and
 * returns to DRAG. zoomImage sets or resets the zoom from code and keeps preIncrementTotalScale in
 * step, so the next pinch starts from that zoom.
 */
package com.veldero.reader.ui.widget.pdfview.wrapper;

import android.content.res.Configuration;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.veldero.reader.ui.action.PDFReadingActivity;

public class PDFZoomControler {
	private static final String TAG = "PDFZoomControler";
	private static PDFZoomControler _instance = null;
	/**
	 * Monitor for getInstance, so concurrent first calls create a single instance.
	 */
	private static byte[] lock = new byte[1];
	

	/**
	 * Static, so it is shared by every caller: set false by any two-pointer pinch move and true
	 * again only by a zoomImage reset.
	 */
	private static boolean normalShow = true;

	/**
	 * 20 << 10 << 10 is 20 * 1024 * 1024 = 20971520.
	 */
	public static final int MAXZOOMSIZE = 20 << 10 << 10 ;
	private boolean bMaxImage = false;
	
	// previous and last masked action codes, ACTION_MOVE excluded
	private int[] action_rec = new int[2];
	/**
	 * True from a second pointer going down until a pointer goes up.
	 */
	private boolean bACTION_POINTER_DOWN = false;
	
    public static PDFZoomControler getInstance() {
    	synchronized (lock) {
	        if (_instance != null) {
	            return _instance;
	        }
	        else {
	            _instance = new PDFZoomControler();
	            return _instance;
	        }
    	}
    }
    
    private long lastMoveTime;
	private float touchDragStartX, touchDragStartY;
	private float touchInitialOriginX, touchInitialOriginY;
	private float touchDragLastX, touchDragLastY,touchDragEndX, touchDragEndY;
	
	private float preScale = 1.0f;
	/**
	 * Zoom relative to the page base scale at the end of the last committed pinch or zoomImage;
	 * each pinch multiplies onto it.
	 */
	private float preIncrementTotalScale = 1.0f;
	
	private final int NONE = 0;
	private final int DRAG = 1;
	private final int ZOOM = 2;
	private int touchMode = DRAG;
	
	private PointF touchZoomMidpoint = new PointF();
	private PointF touchA = new PointF();
	private PointF touchB = new PointF();
	private float touchInitialSpacing, touchInitialScale;
	private final float STEPSPACE = 500;

	/**
	 * Spacing seen on the previous pinch move; static, so shared across instances.
	 */
	private static float oldSpaceing = 0;
	private final int MAX_MOVE_SPEED = 50;
	
	
	public boolean onTouchEvent(
			MotionEvent event) 
			{

		final int action = event.getAction();
		PDFDrawManager draw = PDFDrawManager.getInstance();
				
		switch (action & MotionEvent.ACTION_MASK) {
		
		case MotionEvent.ACTION_DOWN:
			if(touchMode == DRAG)
			{
				// The drag start stays fixed for the whole drag, so each move passes the full
				// offset from it, not a step.
				touchDragStartX = event.getX();
				touchDragStartY = event.getY();
				
				
				PDFDrawManager.getInstance().markPageScaleOriginRect();
				PDFPreLoadManager.getInstance().setMovePoint(0, 0);
				lastMoveTime = System.currentTimeMillis();
			}
			
			break;
			
		case MotionEvent.ACTION_MOVE:
			if(touchMode == DRAG)
			{
				// A move is ignored when the last recorded non-move action was ACTION_UP.
				if (action_rec[1] != MotionEvent.ACTION_UP) {
						
				        if ((action_rec[1] != MotionEvent.ACTION_POINTER_2_DOWN || action_rec[1] == MotionEvent.ACTION_POINTER_UP) && (action_rec[1] != MotionEvent.ACTION_POINTER_1_UP || action_rec[1] == MotionEvent.ACTION_UP) )

						{
                        	
                        	PointF tmpDragStartPoint = new PointF();
                        	PointF tmpDragEndPoint = new PointF();

                        	tmpDragStartPoint.x = touchDragStartX;
                        	tmpDragStartPoint.y = touchDragStartY;
                        	
                        	tmpDragEndPoint.x = event.getX();
                        	tmpDragEndPoint.y = event.getY();
                        	long nowTime =  System.currentTimeMillis();
                        	
                        	PDFDrawUtil.calcDistance(tmpDragStartPoint, tmpDragEndPoint);
                        	// Only a horizontal offset over 5 pixels is passed on: start x 100 and
                        	// current x 104 moves nothing, while 106 does, and a purely vertical
                        	// drag is never passed.
                        	if(Math.abs(tmpDragStartPoint.x - tmpDragEndPoint.x) > 5)
                        	{
	                        	draw.ZoomMovePageTo(tmpDragStartPoint, tmpDragEndPoint);
                        	}
                        	
                        	lastMoveTime = nowTime;
							
						}
				}
				
			}else if(touchMode == ZOOM)
			{
				if (event.getPointerCount() >= 2) {
					normalShow = false;
					touchA.x = event.getX(0);
					touchA.y = event.getY(0);
					touchB.x = event.getX(1);
					touchB.y = event.getY(1);
					float spacing = PDFDrawUtil.calcDistance(touchA, touchB);	
					
					
					// Changes of 2 pixels or less since the previous move are skipped as jitter;
					// oldSpaceing is still updated below.
					if((Math.abs(spacing - oldSpaceing) > 2) )
					{
						float pageBaseScale = draw.getPageBaseScale(); 
						// Example: initial spacing 200 and current 300 give 1.5; with base 0.8 and
						// preIncrementTotalScale 1, 0.8 * 1.5 * 72 = 86.4, truncated to 86, so the
						// scale is 86 / 72 ≈ 1.194.
						float incrementIncScale = spacing / touchInitialSpacing;
						// spacing / touchInitialSpacing already spans the whole pinch, so the scale is
						// the base times it and the zoom the pinch started from, rounded down to a
						// whole number of 1/72 steps
						float incrementScale = (int) (pageBaseScale * incrementIncScale * preIncrementTotalScale * 72) / 72f;
						
						preScale = incrementIncScale;
						draw.scalePage(incrementIncScale, incrementScale, touchZoomMidpoint);
						
				
					}
					
					oldSpaceing = spacing;
				} 
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			touchA.x = event.getX(0);
			touchA.y = event.getY(0);
			touchB.x = event.getX(1);
			touchB.y = event.getY(1);
			touchInitialSpacing = PDFDrawUtil.calcDistance(touchA, touchB);
			oldSpaceing = touchInitialSpacing;
			// Below 10 pixels the midpoint and origin rectangle keep their previous values, but
			// the mode still becomes ZOOM.
			if (touchInitialSpacing > 10f)
			{
				PDFDrawUtil.calcMidPoint(touchZoomMidpoint, touchA, touchB);
				
				PDFDrawManager.getInstance().markPageScaleOriginRect();
				
			}
			touchMode = ZOOM;
			
			bACTION_POINTER_DOWN = true;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			
			touchA.x = event.getX(0);
			touchA.y = event.getY(0);
			touchB.x = event.getX(1);
			touchB.y = event.getY(1);

			// Only portrait commits or resets the zoom here; landscape just applies the region
			// scale.
			if (PDFReadingActivity.screenMode == Configuration.ORIENTATION_PORTRAIT  )
			{
			
				PDFDrawUtil.calcDistance(touchA, touchB);
				
				float pageBaseScale = draw.getPageBaseScale(); 
				
                float newScale = PDFDrawManager.getPageNewScale();
                
                // back to the fitted page when zoomed out below or near the base scale
                if ((newScale < pageBaseScale) || (Math.abs(newScale - pageBaseScale) < 0.02))
                {
                	zoomImage(0, new PointF());

                }else
                {
                	// Example: newScale 1.6 with base 0.8 stores 2.0, so the next pinch starts
                	// from twice the base.
                	preIncrementTotalScale = newScale / pageBaseScale;
					draw.scaleRealPageByRegion();
    				preScale = 1.0f;
                }
				
			}
			else
			{
				draw.scaleRealPageByRegion();
			}
			
			bACTION_POINTER_DOWN = false;
			touchMode = DRAG;
			break;
		}
		
		// Shifts every non-move action into the two-slot history that the drag branch checks.
		if ((action & MotionEvent.ACTION_MASK) >= 0 && MotionEvent.ACTION_MOVE != ((action & MotionEvent.ACTION_MASK))) {
		action_rec[0] = action_rec[1];
		action_rec[1] = action & MotionEvent.ACTION_MASK;
		}

		// Every event is reported as consumed, whatever the mode.
		return true;
		
	}
	
	public void setNormalShow(boolean isNormalShow)
	{
		PDFZoomControler.normalShow = isNormalShow;
	}
	
	public static boolean isNormalShow()
	{
		return normalShow;
	}
	
	/**
	 * newScale is a multiple of the base scale, and 0 means fit to screen. In landscape a reset
	 * does nothing at all.
	 */
	public void zoomImage( float newScale, PointF screenMidPoint) {
		
		float pageBaseScale = PDFDrawManager.getInstance().getPageBaseScale();
		this.touchZoomMidpoint = screenMidPoint;
		
		// a scale of 0 resets the page to fit the screen
		if(newScale == 0)
		{
			if(PDFReadingActivity.screenMode != Configuration.ORIENTATION_LANDSCAPE)
			{
				PDFDrawManager.getInstance().resizePageToScreen();
				normalShow = true;
				bMaxImage = false;
				touchMode = DRAG;
				preIncrementTotalScale = preScale = 1.0f;
			}
		}else
		{
			// Example: newScale 2 with base 0.8 scales the page to 1.6.
			float pageNewScale = (pageBaseScale * newScale) ;
			
			
			PDFDrawManager.getInstance().markPageScaleOriginRect();
			PDFDrawManager.getInstance().scalePage(newScale, pageNewScale, this.touchZoomMidpoint);
			PDFDrawManager.getInstance().scaleRealPageByRegion();
			// Stores the multiple itself, not the absolute scale, to match what the pinch path
			// multiplies by.
			preIncrementTotalScale = newScale;
			touchMode = DRAG;
		}
		
	}
	

}
