package com.veldero.reader.ui.widget.pdfview.wrapper2;

import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Log;
import android.view.SurfaceHolder;

import com.veldero.pdfkit.wrapper.PDFKitDocument;
import com.veldero.reader.ui.widget.pdfview.PDFReaderView;
import com.veldero.reader.ui.widget.pdfview.wrapper.PDFImage;

/**
 * Render thread for the surface. It draws one frame per wake-up and then sleeps until woken again.
 */
public class PDFDrawManager extends Thread 
{

	private static final String TAG = "PDFDrawManager";
	
	/**
	 * Guards the sleep and wake hand-off on action. Each thread has its own, so a notify wakes
	 * this thread and no other view's.
	 */
	private byte[] lock = new byte[1];
	private static int backColor = Color.BLACK;
	private Canvas canvas = null;
	private SurfaceHolder holder;
	private PDFReaderView view;
	private PDFKitDocument reader;
	private boolean running = false;
	private final int SLEEP = 0, DIE = 1, RUN = 2;
	private int action = RUN;

	/**
	 * Pool of five page images.
	 */
	private final int MAX_LOAD_PAGE = 5;
    private PDFImage[] arrPDFImage = new PDFImage[MAX_LOAD_PAGE];
    
	private final int DRAW_MODE_DRAG_SHOWPAGE = 0;
	private final int DRAW_MODE_DRAG_MOVE = 1;
	private final int DRAW_MODE_ZOOM_SHOWPAGE = 2;
	private final int DRAW_MODE_ZOOM_MOVE = 3;
	private final int DRAW_MODE_ZOOM_NORMAL = 4;
	private final int DRAW_MODE_ZOOM_REAL = 5;
	private final int DRAW_MODE_ZOOM_REGION = 6;
	private final int DRAW_MODE_LAND_DRAG_SHOWPAGE = 7;
	private final int DRAW_MODE_LAND_DRAG_MOVE = 8;
	private int drawMode = DRAW_MODE_DRAG_SHOWPAGE;

	public PDFDrawManager(PDFReaderView view)
	{
		this.view = view;
		this.holder = this.view.getHolder();
		this.reader = this.view.getReader();
		for (int i = 0; i < MAX_LOAD_PAGE; i++)
		{
			this.arrPDFImage[i] = new PDFImage(0);
		}
	}
	
	public PDFDrawManager(SurfaceHolder holder, PDFKitDocument reader)
	{
		
		this.holder = holder;
		this.reader = reader;
		for (int i = 0; i < MAX_LOAD_PAGE; i++)
		{
			this.arrPDFImage[i] = new PDFImage(0);
		}
	}
	
	// wakes the draw thread if it is sleeping
	private void notifyDraw()
	{

		// If the thread is already RUN, its pending frame picks up the new drawMode without a
		// notify. The check is made under the lock, so a frame in progress is waited for.
		synchronized (lock)
		{
			if (action == SLEEP)
			{
				action = RUN;
				lock.notify();
			}
		}
	}
	
	public void gotoPage(int position)
	{
		this.drawMode = DRAW_MODE_LAND_DRAG_SHOWPAGE;
		notifyDraw();
	}
	
	private void onDraw(Canvas canvas)
	{

		// lockCanvas yields null while the surface is not ready.
		if (canvas == null)
			return;
		
		
		switch (this.drawMode)
		{
		case DRAW_MODE_DRAG_SHOWPAGE:
			break;
		case DRAW_MODE_DRAG_MOVE:
			break;
		case DRAW_MODE_ZOOM_SHOWPAGE:
			break;
		case DRAW_MODE_ZOOM_MOVE:
			break;
		case DRAW_MODE_ZOOM_NORMAL:
			break;
		case DRAW_MODE_ZOOM_REAL:
			break;
		case DRAW_MODE_ZOOM_REGION:
			break;
		case DRAW_MODE_LAND_DRAG_SHOWPAGE:
			{
				canvas.drawColor(backColor);
				break;
			}
		case DRAW_MODE_LAND_DRAG_MOVE:
			canvas.drawColor(backColor);
			break;
		}

	}

	@Override
	public void run()
	{
		while (action != DIE)
		{
			synchronized (lock)
			{
				// sleep until notifyDraw or setRunning wakes the thread
				while (action == SLEEP)
				{
					try
					{
						lock.wait();
					} catch (InterruptedException e)
					{
						Log.e(TAG, "PDFDrawManager InterruptedException:" + e);
					}
				}
				// Cleared first, so the finally block never posts a canvas from an earlier frame.
				canvas = null;
				try
				{
					canvas = holder.lockCanvas(null);
					synchronized (holder)
					{
						onDraw(canvas);
					}
				}
				finally
				{
					// Unlocks even if onDraw throws, so the surface is not left locked.
					if (canvas != null)
					{
						holder.unlockCanvasAndPost(canvas);
					}
				}
				// DIE must survive here, or the loop would never exit.
				if (action != DIE)
					action = SLEEP;
			}
		}
	}

	/**
	 * Notifying lets a thread waiting in SLEEP see DIE and exit, or see RUN and draw one frame.
	 */
	public void setRunning(boolean running)
	{
		this.running = running;
		synchronized (lock)
		{
			if (!this.running)
			{
				action = DIE;
			} else
			{
				action = RUN;
			}
			lock.notify();
		}
	}

}
