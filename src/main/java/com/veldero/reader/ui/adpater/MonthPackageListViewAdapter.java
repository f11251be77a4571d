/*
 * Backs a list of AppPackage items and fetches their cover images on a low-priority background
 * thread. Positions queued through notifyLoad are taken one at a time by DownloadCoverThread. It
 * saves each missing cover into the download directory and posts DATASET_CHANGED to a Handler
 * built in the constructor, which calls notifyDataSetChanged on the thread that created the
 * adapter. getCount reads monthPackages directly, so setDataSet must run first.
 */
package com.veldero.reader.ui.adpater;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldero.reader.data.ImageManager;
import com.veldero.reader.model.AppPackage;
import com.veldero.reader.net.DeviceUtils;
import com.veldero.reader.net.ReaderHelper;
import com.veldero.reader.http.HttpClient;
import com.veldero.reader.ui.action.BookShelfActivity;
import com.veldero.reader.util.StringCodec;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class MonthPackageListViewAdapter extends BaseAdapter {
	private static final String TAG = "MonthPackageListViewAdapter";
	private static final int DATASET_CHANGED = 0;
	private static int BOOK_SHELF_SPACE = 56;
	private static int BOOK_SEP = 10;
	private static int BOOK_HEIGHT_SIZE = 121;
	private static int BOOK_WIDTH_SIZE = 90;
	public static int VIEW_MODE_GRID = 1;
	public static int VIEW_MODE_LIST = 2;
	ArrayList monthPackages;
	
	private int rownum = 10;
	private LayoutInflater inflater;
	private Context context;
	private float density;
	private boolean edit_mode = false;
	private int view_mode = VIEW_MODE_GRID;
	private DownloadCoverThread downloadCoverThread;
	private BookShelfActivity bookShelfActivity;
	private ImageManager imageManager;
	MonthPackageListViewAdapter.ViewHolderPackage holderP;
	private Handler handler;

	/**
	 * Turns edit mode off when it is on, and otherwise sets it to status. So changeEditMode(true)
	 * toggles the mode, and changeEditMode(false) always ends with it off. The rows are redrawn
	 * either way.
	 */
	public void changeEditMode(boolean status){
		if(edit_mode){
			edit_mode = false;
		}
		else{
			edit_mode = status;
		}
		this.notifyDataSetChanged();
	}
	public MonthPackageListViewAdapter(Context context, BookShelfActivity bookShelfActivity) {
		inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		imageManager =  ImageManager.getInstance(context);
		
		view_mode = VIEW_MODE_LIST;
		
		// The grid column count is skipped because view_mode was just forced to list. In grid mode
		// it would be (width - 66) / 100 with integer division, so a 720-wide screen gives 654 /
		// 100 = 6.
		if(view_mode != VIEW_MODE_LIST){
	        density = DeviceUtils.getDensity(context);
			int w1 = DeviceUtils.getScreenWidth(context) - (BOOK_SEP + BOOK_SHELF_SPACE);
			int w2 = BOOK_WIDTH_SIZE +BOOK_SEP;
			rownum = (int)Math.floor(w1/w2);
		}
		
		this.context = context;
		this.bookShelfActivity = bookShelfActivity;
		 // The worker is created and started here, so covers can be queued as soon as the adapter
		 // exists.
		 downloadCoverThread = new DownloadCoverThread();
		 downloadCoverThread.restart();
		 
		 // The no-argument Handler binds to the Looper of the thread running this constructor, so
		 // refresh messages from the worker reach the adapter on that thread.
		 handler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					Log.i(TAG, " Handler msg.what:" + msg.what);
					super.handleMessage(msg);
					switch (msg.what) {
					case DATASET_CHANGED:
						notifyDataSetChanged();
						break;
					}
				}
		 };

	}
	
	// Background worker that downloads the covers of queued package positions
	private class DownloadCoverThread extends Thread {
		/**
		 * The one-byte array serves only as a monitor. The worker waits on it while its queue is
		 * empty, and notifyLoad or setRunning(false) wakes it.
		 */
		private byte lock[] = new byte[1];
		private boolean isRunning = false;
		private final int SLEEP = 0;
		private final int DIE = 1;
		private final int RUN = 2;
		/**
		 * status goes from DIE to SLEEP when run begins, to RUN while working, and back to SLEEP
		 * when the queue drains. It becomes DIE after setRunning(false), which ends the loop.
		 */
		private int status = DIE;
		private List loadList;

		public DownloadCoverThread() {
			loadList = new ArrayList();
		}

		/**
		 * Appends a position and wakes the worker only when it is not working; a working worker
		 * picks the new entry up on a later pass.
		 */
		public void notifyLoad(int position) {
			loadList.add(position);
			if(status != RUN){
				synchronized (lock) {
					lock.notify();
				}
			}
		}

		/**
		 * Starts the thread at minimum priority while status is DIE; otherwise it only marks the
		 * worker as running.
		 */
		public void restart() {
			if(status == DIE){
				setPriority(Thread.MIN_PRIORITY);
				setRunning(true);
				start();
			}
			else{
				setRunning(true);
			}
		}

		@Override
		public void run() {
			status = SLEEP;
			// Each pass handles at most one queued position: wait while the queue is empty, then
			// process the head under the queue's lock.
			while (status != DIE) {
				if(loadList.size() ==  0){
					synchronized (lock) {
						try {
							status = SLEEP;
							lock.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				status = RUN;
				try{
					synchronized (loadList) {
						if(loadList.size() !=  0){
							int pos = (Integer)loadList.get(0);
							// The stored position indexes monthPackages as it stands when the
							// download runs, not when it was queued.
							if(monthPackages != null && monthPackages.size() > 0){
								downloadCoverImage((AppPackage)monthPackages.get(pos));
							}
							// The entry is removed only after its download, so it stays at the
							// head while being worked on.
							loadList.remove(0);
						}
					}
				}
				catch(Exception e){
				}

			}
		}

		public void setRunning(boolean run) {
			isRunning = run;
			if(!isRunning){
				synchronized (lock) {
					status = DIE;
					lock.notify();
				}
			}
		}
	}
	
	
	/**
	 * Builds the file name from the cover URL through StringCodec.toFileName under the download
	 * directory and fetches only when that file is absent. The refresh message is posted whenever
	 * the file was missing, even if the response was null and nothing was saved.
	 */
	final void downloadCoverImage(AppPackage appPack) {
		try {

			String path = ReaderHelper.getDownloadDir().getPath() + "/" + StringCodec.toFileName(appPack.getCoverUrl());
			File file = new File(path);
			if(!file.exists()){
				byte[] data = new HttpClient((byte) 0).getResponseBytes(appPack.getCoverUrl());
				if(data != null){
					file.createNewFile();
					FileOutputStream stream = new FileOutputStream(file);
					stream.write(data, 0, data.length);
					stream.close();
				}
				Message message = new Message();
				message.what = DATASET_CHANGED;
				handler.sendMessage(message);
			}
		}
		catch (Exception e) {
			e.printStackTrace();

		}
		
	}
	
	
	public void queryMonthPackageList(AppPackage appPackage){
	}

	public void setDataSet(ArrayList mBooks) {
		monthPackages = mBooks;
	}

	@Override
	public int getCount() {
		return monthPackages.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	/**
	 * Stores the mode and redraws all rows.
	 */
	public void setViewMode(int mode){
		view_mode = mode;
		this.notifyDataSetChanged();
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Every row goes through getViewList, whatever view_mode holds.
		return getViewList(position, convertView, parent);
	}


	public View getViewList(int position, View convertView, ViewGroup parent) {

		return convertView;
	}
	
	
	private static class ViewHolderPackage {
		ImageView item_cover;
		TextView item_categoryname;
		TextView item_name;
		TextView item_expiredate;
	}
}
