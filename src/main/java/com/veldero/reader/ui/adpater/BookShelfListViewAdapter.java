/*
 * Binds Book objects from a shared list to row views whose labels, visibility and three action
 * buttons depend on the static shelf type in BookShelfActivity and on the organisation type from
 * UserSession. A button's label text is sent back into itemOrgBookOperateClick. That method asks
 * for confirmation and then posts a form request whose dispatch parameter names the server action.
 * parse turns the JSON reply into a BorrowResponse, and the callbacks update Book fields, drop
 * rows and refresh the list. A background DownloadCoverThread writes missing cover files for row
 * indices queued by getView, while DownloadTask instances, kept in a static map keyed by book id,
 * fetch book files and repaint the row that still shows their book. setDataSet must run before the
 * list is bound, and the static tempBook and index carry the chosen book and row from a click to
 * its network callback.
 */
package com.veldero.reader.ui.adpater;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.veldero.ah2.R;
import com.veldero.reader.data.BookOrderApi;
import com.veldero.reader.data.ImageManager;
import com.veldero.reader.data.Navigator;
import com.veldero.reader.data.SessionManager;
import com.veldero.reader.data.parse.BaseResponse;
import com.veldero.reader.data.parse.BorrowResponse;
import com.veldero.reader.data.parse.LoginResult;
import com.veldero.reader.model.Book;
import com.veldero.reader.model.NamedValue;
import com.veldero.reader.model.UserSession;
import com.veldero.reader.net.ApiAction;
import com.veldero.reader.net.ApiUrls;
import com.veldero.reader.net.DeviceUtils;
import com.veldero.reader.net.ReaderHelper;
import com.veldero.reader.net.local.LocalBookManager;
import com.veldero.reader.database.BookDatabase;
import com.veldero.reader.exception.BookStateException;
import com.veldero.reader.http.DownloadListener;
import com.veldero.reader.http.HttpClient;
import com.veldero.reader.ui.action.BookShelfActivity;
import com.veldero.reader.ui.widget.BookItemView;
import com.veldero.reader.ui.widget.ReadProgressBar;
import com.veldero.reader.util.DateUtils;
import com.veldero.reader.util.HttpHelper;
import com.veldero.reader.util.StringCodec;
import com.veldero.reader.util.StringUtils;
import com.veldero.reader.util.io.FileByteReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class BookShelfListViewAdapter extends BaseAdapter
{
	private static final String TAG = "BookShelfListViewAdapter";
	/**
	 * Created in the constructor, so it handles messages on the thread that built the adapter; the
	 * cover thread posts DATASET_CHANGED here because it must not touch views itself.
	 */
	private Handler handler;
    /**
     * Only assigned in the grid branch of the constructor.
     */
    private float density;     
    
	/**
	 * Message code that makes the handler call notifyDataSetChanged.
	 */
	private final static int DATASET_CHANGED = 0;	
	BookShelfActivity bookShelfActivity;
	/**
	 * Covers per row in grid mode; getCount divides the book count by it. It stays 10 unless the
	 * grid branch of the constructor recomputes it.
	 */
	private int rownum;
	
	/**
	 * Together with BOOK_SEP and BOOK_WIDTH_SIZE these constants size the grid: usable width is
	 * the screen width minus one separator and this shelf margin, and each cover takes its width
	 * plus one separator.
	 */
	private static int BOOK_SHELF_SPACE = 56;//总共占用间距
	private static int BOOK_SEP = 10;	//单个图片间隔
	private static int BOOK_WIDTH_SIZE=90;

	/**
	 * Shared by showDialog and hiddenDialog; every showDialog replaces the reference, so
	 * hiddenDialog dismisses only the most recently shown dialog.
	 */
	private  ProgressDialog progressDialog;

	
	/**
	 * Static, so it outlives this adapter and is shared by every instance. Keys are book ids from
	 * getBookId and values are DownloadTask objects; onComplete removes a book's entry.
	 */
	static HashMap mapDownloadTask = new HashMap();
	private LayoutInflater inflater;
	private ImageManager imageManager;
	Context context;

	
	/**
	 * Raw list of Book objects set by setDataSet and read both on the UI thread and by the cover
	 * thread.
	 */
	ArrayList books;
	/**
	 * When set, covers of downloaded books show a delete flag and itemDelete(int) removes files;
	 * it also blocks opening a downloaded book in itemClick.
	 */
	private boolean edit_mode = false;
	private DownloadCoverThread downloadCoverThread;
	/**
	 * Static holder for the book of the last borrow, buy, renew, reserve or return request, read
	 * again inside the HTTP callbacks.
	 */
	public static Book tempBook=new Book();
	/**
	 * Row of the last book chosen in itemOrgBookOperateClick; borrowBook, buyBook and revertBook
	 * remove this row from books on success.
	 */
	public static int index=-1;
	
	public static int VIEW_MODE_GRID =1;
	public static int VIEW_MODE_LIST  =2;
	
	/**
	 * Starts as grid, but the constructor switches it to list before anything reads it.
	 */
	private int view_mode=VIEW_MODE_GRID;
	
	/**
	 * Builds the adapter, sizes the grid if grid mode is active, starts the cover thread and
	 * creates the refresh handler.
	 */
	public BookShelfListViewAdapter(Context context, BookShelfActivity bookShelfActivity)
	{
		rownum = 10;
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.imageManager = ImageManager.getInstance(context);
        // With list mode forced here the grid branch below is skipped, so density stays 0 and
        // rownum stays 10.
        view_mode=VIEW_MODE_LIST;
        if (view_mode!=VIEW_MODE_LIST){
	        density = DeviceUtils.getDensity(context);
	        int w1 = DeviceUtils.getScreenWidth(context)-BOOK_SEP-BOOK_SHELF_SPACE;
	        int w2 = BOOK_WIDTH_SIZE+BOOK_SEP;
	        // Example on a 480-wide screen: w1 = 480 - 10 - 56 = 414 and w2 = 90 + 10 = 100;
	        // integer division gives 4 covers per row before Math.floor is even applied.
	        rownum = (int)Math.floor(w1/w2);
        }
        
        this.context = context;
        this.bookShelfActivity=bookShelfActivity;
        
        // The cover thread is started at once and idles on its lock until getView queues a row.
        downloadCoverThread = new DownloadCoverThread();
        downloadCoverThread.restart();
        
        handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				Log.i(TAG, " Handler msg.what:" + msg.what);
				super.handleMessage(msg);
				switch(msg.what)
				{
					case DATASET_CHANGED:
						notifyDataSetChanged();
						break;
				}
			}

		};
		
	}

	
	//更新图书馆的图书信息
	final void borrowBook(Book book){	
		// The book is parked in the static tempBook because the anonymous callback below reads it
		// after this method has returned.
		tempBook=book;
		showDialog("稍后，正在借书中...");
		String path=ApiUrls.getUrl(ApiAction.SyncApp);
		// Without device info no request is sent.
		if(SessionManager.getInstance().getDeviceInfo()!=null){
			RequestParams params=new RequestParams();
			// The server picks its action from dispatch; userid and bookid identify the reader and
			// the book, with bookid formatted as a decimal integer.
			params.put("dispatch", "borrowBooksBak");
			params.put("userid", UserSession.getInstance().getUserId()+"");
			params.put("bookid",String.format("%d", tempBook.getBookId()));
			
			HttpHelper.post(path, params, new AsyncHttpResponseHandler(){
				public void onFailure(Throwable e) {
					DeviceUtils.showToastCentered(context, "借书失败");	
					hiddenDialog();
				}

				@Override
				public void onSuccess(String result) {
					// A code of 0 means success; the server's own message is replaced with a fixed
					// success text only in that case, otherwise it is shown as returned.
					BorrowResponse response=parse(result);
					if(response.code==0){
						response.message="借书成功";
						// The expiry time is kept in sourceUrl and pageCount 1 marks the book as
						// borrowed; getViewList reads both to show the due date and the return and
						// renew buttons.
						book.setSourceUrl(response.expireTime);
						book.setPageCount(1);
						// On the borrowing-history shelf the borrowed book leaves the list: any
						// downloaded file is deleted and the row at the static index is removed.
						if (BookShelfActivity.bookshelf_type==BookShelfActivity.BOOKSHELF_TYPE_HISTORYLIBIARY){//借书
							itemDelete(tempBook); //如果已经下载，删除之			
							books.remove(index);
						}
						notifyDataSetChanged();
					}
					DeviceUtils.showToastCentered(context, response.message);
					hiddenDialog();
				}				
			});
		}
	}
	
	//更新图书馆的图书信息
	final void buyBook(Book b){	
		// Same request pattern as borrowBook, with the buy dispatch.
		showDialog("稍后，正在购买中...");
		tempBook=b;
		String path=ApiUrls.getUrl(ApiAction.SyncApp);
		if(SessionManager.getInstance().getDeviceInfo()!=null){
			RequestParams params=new RequestParams();
			params.put("dispatch", "downloadBookShop");
			params.put("userid", UserSession.getInstance().getUserId()+"");
			params.put("bookid",String.format("%d", tempBook.getBookId()));
			
			HttpHelper.post(path, params, new AsyncHttpResponseHandler(){
				public void onFailure(Throwable e) {
					DeviceUtils.showToastCentered(context, "购书失败");	
					hiddenDialog();
				}

				@Override
				public void onSuccess(String result) {
					BorrowResponse response=parse(result);
					notifyDataSetChanged();
					if(response.code==0){
						response.message="购书成功";
						// Unlike borrowing, a successful purchase removes the row on every shelf
						// type, after deleting any downloaded file of the book.
						itemDelete(tempBook); //如果已经下载，删除之			
						books.remove(index);
					}
					notifyDataSetChanged();
					DeviceUtils.showToastCentered(context, response.message);
					hiddenDialog();
				}

				
			});
		}
	}

	
	/**
	 * Fetches full book information and opens the detail screen with a copy of the book, so the
	 * shelf's own Book object is not changed.
	 */
	private void bookDetail(Book book){
		showDialog("稍后，正在打开详细页面...");
		String path=ApiUrls.getUrl(ApiAction.SyncApp);
		if(SessionManager.getInstance().getDeviceInfo()!=null){
			RequestParams params=new RequestParams();
			params.put("dispatch", "getBookInfo");
			params.put("userid", UserSession.getInstance().getUserId()+"");
			params.put("bookid",String.format("%d", book.getBookId()));
			
			HttpHelper.post(path, params, new AsyncHttpResponseHandler(){
				public void onFailure(Throwable e) {
					DeviceUtils.showToastCentered(context, "打开详细页面失败");	
					hiddenDialog();
				}

				@Override
				public void onSuccess(String result) {
					BorrowResponse response=parse(result);
					// The clone receives the server's detail fields; if the clone is null the
					// detail screen is opened with null.
					Book newbook=(Book) book.clone();
					if(newbook!=null){
						newbook.setBookName(response.bookDetail.getBookName());
						newbook.setIntroduction(response.bookDetail.getIntroduction());	
						newbook.setWordCount(response.bookDetail.getWordCount());	
						newbook.setFileSize(response.bookDetail.getFileSize());
						newbook.setAuthor(response.bookDetail.getAuthor());	
						newbook.setIsbn(response.bookDetail.getIsbn());
						newbook.setAuthorIntroduction(response.bookDetail.getAuthorIntroduction());	
						newbook.setOriginalTitle(response.bookDetail.getOriginalTitle());	
						newbook.setCategoryName(response.bookDetail.getCategoryName());
						newbook.setPublishDate(response.bookDetail.getPublishDate());	
						// Word count and file size are set back to the shelf book's values, which
						// this file uses as available and total copy counts, so the server's
						// detail values for these two fields are discarded.
						newbook.setWordCount(book.getWordCount());
						newbook.setFileSize(book.getFileSize());
						newbook.setElectronPrice(response.bookDetail.getElectronPrice());
					}
					Navigator navigator = Navigator.getInstance();
					navigator.openDetail(bookShelfActivity, newbook);
					
					hiddenDialog();
				}	
			});
		}
	}
	
	//更新图书馆的图书信息
	final void renewBook(Book b){
		// Renewal only moves the due date; the row stays in place.
		tempBook=b;
		showDialog("稍后，正在续借中...");
		String path=ApiUrls.getUrl(ApiAction.SyncApp);
		if(SessionManager.getInstance().getDeviceInfo()!=null){
			RequestParams params=new RequestParams();
			params.put("dispatch", "restartBooksBak");
			params.put("userid", UserSession.getInstance().getUserId()+"");
			params.put("bookid",String.format("%d", tempBook.getBookId()));
			
			HttpHelper.post(path, params, new AsyncHttpResponseHandler(){
				

				public void onFailure(Throwable e) {
					DeviceUtils.showToastCentered(context, "续借失败");	
					hiddenDialog();
				}

				@Override
				public void onSuccess(String result) {
					BorrowResponse response=parse(result);
					
					if(response.code==0){
						response.message="续借成功";	
						// The new due date from the reply replaces the one stored in sourceUrl,
						// and the refresh redraws the "due" label.
						tempBook.setSourceUrl(response.expireTime);
						notifyDataSetChanged();
					}
					DeviceUtils.showToastCentered(context, response.message);
					hiddenDialog();
				}				
			});
		}			
	}
	
	//更新图书馆的图书信息
	final void reserveBook(Book b){	
		// Reservation changes no Book field; only the toast shows the outcome.
		tempBook=b;
		showDialog("稍后，正在预约中...");
		String path=ApiUrls.getUrl(ApiAction.SyncApp);
		if(SessionManager.getInstance().getDeviceInfo()!=null){
			RequestParams params=new RequestParams();
			params.put("dispatch", "reserveBooksBak");
			params.put("userid", UserSession.getInstance().getUserId()+"");
			params.put("bookid",String.format("%d", tempBook.getBookId()));
			
			HttpHelper.post(path, params, new AsyncHttpResponseHandler(){
				

				public void onFailure(Throwable e) {
					DeviceUtils.showToastCentered(context, "预约失败");	
					hiddenDialog();
				}

				@Override
				public void onSuccess(String result) {
					BorrowResponse response=parse(result);
					
					if(response.code==0){
						response.message="预约成功";	
					}
					DeviceUtils.showToastCentered(context, response.message);
					hiddenDialog();
				}
			});
		}			
	}
	
	//更新图书馆的图书信息
	final void revertBook(Book b){
		// Returning a book updates its copy counts and marks it returned.
		tempBook=b;
		showDialog("稍后，正在还书中...");
		
		String path=ApiUrls.getUrl(ApiAction.SyncApp);
		
		if(SessionManager.getInstance().getDeviceInfo()!=null){
			RequestParams params=new RequestParams();
			params.put("dispatch", "returnBooksBak");
			params.put("userid", UserSession.getInstance().getUserId()+"");
			params.put("bookid",String.format("%d", tempBook.getBookId()));
			
			HttpHelper.post(path, params, new AsyncHttpResponseHandler(){

				public void onFailure(Throwable e) {
					DeviceUtils.showToastCentered(context, "还书失败");	
					hiddenDialog();
				}

				@Override
				public void onSuccess(String result) {
					BorrowResponse response=parse(result);
					
					if(response.code==0){
						response.message="还书成功";	
						// ableCopies from the reply becomes the available-copies count, pageCount
						// 2 marks the book returned, and getViewList then shows the count as
						// available/total, for example "3/5".
						tempBook.setWordCount(response.copyCount);
						tempBook.setFileSize(tempBook.getFileSize());
						tempBook.setPageCount(2);
						
						// Only the my-library shelf drops the returned book from its list; other
						// shelves keep the row with its new state.
						if (BookShelfActivity.bookshelf_type==BookShelfActivity.BOOKSHELF_TYPE_MYLIBIARY){
							itemDelete(tempBook); //如果已经下载，删除之
							books.remove(index);
						}
						
						notifyDataSetChanged();
					}
					DeviceUtils.showToastCentered(context, response.message);
					hiddenDialog();
				}				
			});
		}	
	}
	
	/**
	 * Deletes a book's downloaded files, if any, and resets its progress to 0 (no local file); a
	 * BookStateException leaves the progress unchanged.
	 */
	private void itemDelete(Book book){
		if(BookOrderApi.isBookFileExists(book)){
						
			try {
				ReaderHelper.deleteTaskFiles(book);				
				book.setProgress(0);
			} catch (BookStateException e) { }
		}

	}
	
	/**
	 * Delete path used by the cover's delete flag; it does nothing unless edit mode is on and the
	 * book has a local file.
	 */
	private void itemDelete(int recNum){
		Book book=(Book)books.get(recNum);
		if(edit_mode)
			if(BookOrderApi.isBookFileExists(book)){
				
				try {
					ReaderHelper.deleteTaskFiles(book);
					
					book.setProgress(0);
				} catch (BookStateException e) { }
				notifyDataSetChanged();
			}
	}
	
	/**
	 * 	馆藏图像-下载封面图像
	 */
	final void downloadCoverImage(Book b) {
		try {
			String cache_dir=ReaderHelper.getDownloadDir().getPath();
			String imagePath = cache_dir+"/"+b.getCoverFileName();
			
			File imgfile = new File(imagePath);
			File dirfile = new File(cache_dir);
			dirfile.mkdirs();
			
			if(!imgfile.exists()){
				HttpClient httpclient = new HttpClient((byte) 0);
				// The cover URL is rebuilt from the book id before each fetch, overwriting
				// coverImageUrl.
				setBookCoverUrl(b);
				byte[] bt =  httpclient.getResponseBytes(b.getCoverImageUrl());
				if(bt !=null){				
					  imgfile.createNewFile();
					  FileOutputStream fout = new FileOutputStream(imgfile);
					  fout.write(bt,0,bt.length);
					  fout.close();
					  handler.sendEmptyMessage(DATASET_CHANGED);
				}
			}
		} catch (Exception e) {
			e.getMessage();
		}
	}
	
	
	//操作馆藏图书
	final void itemOrgBookOperateClick(int recNum,String opFunc){
		final Book book = (Book)books.get(recNum);
		// Stored statically so the success callbacks can remove the right row.
		index=recNum;
		if (opFunc.equals(context.getResources().getString(R.string.strActionBookBorrow))){
			DeviceUtils.showConfirmDialog(bookShelfActivity, "是否借阅?", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					
						borrowBook(book);						
				}			
			});
		}else if (opFunc.equals(context.getResources().getString(R.string.strActionBookReserve))){
			DeviceUtils.showConfirmDialog(bookShelfActivity, "是否预约?", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					
					reserveBook(book);						
				}			
			});
		}else if (opFunc.equals(context.getResources().getString(R.string.strActionBookRenew))){
			DeviceUtils.showConfirmDialog(bookShelfActivity, "是否续借?", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					
					renewBook(book);						
				}			
			});	
		}else if (opFunc.equals(context.getResources().getString(R.string.strActionBookRevert))){
			DeviceUtils.showConfirmDialog(bookShelfActivity, "是否归还?", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					
					revertBook(book);						
				}			
			});	
		}else if (opFunc.equals(context.getResources().getString(R.string.strActionBookDetail))){	
			bookDetail(book);			
		}else if (opFunc.equals(context.getResources().getString(R.string.strActionBookBuy))){
			DeviceUtils.showConfirmDialog(bookShelfActivity, "是否使用E币购买?", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					
					buyBook(book);							
				}			
			});		
		}		
	}
	
	/**
	 * Single worker that turns queued row indices into cover downloads. notifyLoad feeds the
	 * queue, run drains it one index at a time, and setRunning(false) ends the loop.
	 */
	class DownloadCoverThread extends Thread	{
		/**
		 * One-byte array used only as a monitor for wait and notify.
		 */
		private byte[] lock = new byte[1];
		private final int SLEEP = 0;
		private final int DIE = 1;
		private final int RUN = 2;
		/**
		 * Life state: DIE before start and after stopping, SLEEP while idle, RUN while handling an
		 * entry.
		 */
		private int action = DIE;
		private volatile boolean running = false;
		/**
		 * Queue of row indices; each bind adds its row again, so one index can appear several
		 * times and the file check in downloadCoverImage skips repeats.
		 */
		private List loadList = new ArrayList();
		
		/**
		 * Appends under the lock and wakes the thread only when it is not already handling an
		 * entry; a running thread picks the new index up on its next pass.
		 */
		public void notifyLoad(int index){
			synchronized(lock){
				loadList.add(index);
				if(action!=RUN){
					lock.notify();
				}
			}
		}
		/**
		 * Starts the thread when action is DIE, which is its state before the first start;
		 * otherwise it only sets running again.
		 */
		public void restart(){
			if(action == DIE){
				this.setPriority(Thread.MIN_PRIORITY);
				this.setRunning(true);
				super.start();
			}else{
				this.setRunning(true);
			}
		}
		
		public void run() {
			// Leaves DIE at once, so restart will not call start a second time while the loop
			// runs.
			action = SLEEP;
			int recordNumber;
			while(running){
				// With an empty queue the thread waits on lock until notifyLoad or
				// setRunning(false) wakes it. The size is checked again below because a wake-up
				// can come with nothing queued.
				if(loadList.size()==0){
					synchronized(lock){
						try {
							action = SLEEP;
							if(loadList.size()==0 && running)
								lock.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				// Marked RUN before taking the head so notifyLoad skips a notify the thread would
				// not need.
				action = RUN;
				synchronized(loadList){
					try{
						if(loadList.size()!=0){
							// The head entry leaves the queue before it is resolved, so an index
							// the list no longer has is dropped, not retried on every pass.
							recordNumber = (Integer)loadList.remove(0);
							// An index beyond the current list size throws inside get, and the
							// catch below drops that entry.
							if(books!=null && books.size()>0){
								Book book = (Book)books.get(recordNumber);
								downloadCoverImage(book);
							}
						}
					}catch(Exception e){
					}
				}
				
			}
		}
		
		/**
		 * Setting running to true only takes effect in run's loop test; it does not start the
		 * thread.
		 */
		public void setRunning(boolean running){
			this.running = running;		
			// Stopping clears running, sets DIE under lock and wakes a waiting thread so the
			// loop exits.
			if(!running){
				synchronized(lock){
					action = DIE;
					lock.notify();
				}
			}
		}
	}
	
	/**
	 * Acts as a toggle when edit mode is on: any call turns it off. When it is off the argument is
	 * taken, so changeEditMode(false) leaves it off and changeEditMode(true) turns it on.
	 */
	public void changeEditMode(boolean edit_mode){
		if (this.edit_mode==true) this.edit_mode=false;
		else
			this.edit_mode = edit_mode;
		
		this.notifyDataSetChanged();
	}
    
	/**
	 * Must follow a showDialog call, since it dismisses the dialog that call stored.
	 */
	public void hiddenDialog(){		
		progressDialog.dismiss();
	}
    
	/**
	 * Grid mode reports rows, not books, with at least 11 so the shelf is filled: 25 books with
	 * rownum 10 give 25/10 = 2, which becomes 11. List mode reports one row per book, and 11 while
	 * no list is set.
	 */
	public int getCount()
	{
		int count = 0;
		
		if (this.view_mode==this.VIEW_MODE_GRID){
			if (books != null)
				count = books.size() / rownum;
			
			if (count < 11)
				count = 11;
		}else{
			if (books!=null) 
				count = books.size();
			else
				count=11;
		}
		
		return count;
	}

	/**
	 * Returns the position itself; callers that need the book read books directly.
	 */
	public Object getItem(int position)
	{
		return position;
	}

	public long getItemId(int position)
	{
		return position;
	}
	
	/**
	 * Holder of the last row bound; itemClick uses it to mark a cover paused, which is the last
	 * bound row rather than the row tapped.
	 */
	ViewHolder holder;
	/**
	 * Caches the child views of one inflated row, stored as the row's tag so recycled rows skip
	 * findViewById.
	 */
	static class ViewHolder{
		BookItemView item_cover;
		TextView item_name;
		TextView item_expiredate;
		TextView item_category;
		ReadProgressBar item_read_progress;
		/**
		 * Set only when the row is first inflated, so on a recycled row it keeps the original
		 * position.
		 */
		int recNum = -1;
		Button btnBookOpFunc1;
		Button btnBookOpFunc2;
		Button btnBookOpFunc3;
		RelativeLayout layout_org_copycount;
		TextView item_copycount;
		TextView item_orgexpiredate;
		LinearLayout layout_toolbar_org;
	}
	
	/**
	 * Returns null when binding throws BookStateException; the exception is printed.
	 */
	public View getView(int recNum, View convertView, ViewGroup parent) {
		View tmpView = null;
		try {
			tmpView = getViewList(recNum, convertView, parent); 
		} catch (BookStateException e) {
			e.printStackTrace();
		} 
    	return tmpView;
	}
	
	/**
	 * Binds one row: picks a layout, sets labels and buttons for the current shelf type, attaches
	 * listeners, and works out download progress from the local file. It can be called many times
	 * for the same row, so each step here must be repeatable.
	 */
	public View getViewList(int recNum, View convertView, ViewGroup parent) throws BookStateException {	
		
		// A view without a tag was not built here and is inflated fresh; tablets and phones use
		// different row layouts.
		if (convertView == null || convertView.getTag()==null){
        	
			if (SessionManager.getInstance().isPad()){
				
				convertView = inflater.inflate(R.layout.bookshelf_item_listview, null);
				
			}else{
				convertView = inflater.inflate(R.layout.bookshelf_item_listview_phone, null);
			}
        	holder = new ViewHolder();
        	holder.item_cover = (BookItemView)convertView.findViewById(R.id.item_cover);
    		holder.item_name = (TextView)convertView.findViewById(R.id.item_name);
    		holder.item_expiredate = (TextView)convertView.findViewById(R.id.item_expiredate);
    		holder.item_category = (TextView)convertView.findViewById(R.id.item_catalog);
    		holder.item_read_progress = (ReadProgressBar)convertView.findViewById(R.id.item_read_progress);
    		holder.layout_org_copycount = (RelativeLayout)convertView.findViewById(R.id.layout_org_copycount);
    		holder.item_copycount = (TextView)convertView.findViewById(R.id.item_copycount);
    		holder.item_orgexpiredate = (TextView)convertView.findViewById(R.id.item_orgexpiredate);   

    		holder.layout_toolbar_org = (LinearLayout)convertView.findViewById(R.id.layout_toolbar_org);
        	holder.btnBookOpFunc1 = (Button)convertView.findViewById(R.id.btnBookOpFunc1);
        	holder.btnBookOpFunc2 = (Button)convertView.findViewById(R.id.btnBookOpFunc2);
        	holder.btnBookOpFunc3 = (Button)convertView.findViewById(R.id.btnBookOpFunc3);
    		holder.recNum = recNum;
    		convertView.setTag(holder);
        }else{
        	holder = (ViewHolder)convertView.getTag();
        }	
		
		final Book book = (Book)books.get(recNum);
		final int recordNumber = recNum;				
		final BookItemView item_cover = holder.item_cover;
		// The cover remembers its position so a DownloadTask can check that the view still shows
		// its book before repainting it.
		item_cover.setPosition(recNum);
		
		// Each shelf type first hides or shows the toolbar, copy count and date labels, then sets
		// the three button labels; a button's label later decides its action.
		if(BookShelfActivity.bookshelf_type==BookShelfActivity.BOOKSHELF_TYPE_ORGANIZE){ //org
			holder.layout_toolbar_org.setVisibility(View.GONE);
			holder.item_copycount.setVisibility(View.GONE);
			holder.item_expiredate.setVisibility(View.GONE);
			holder.item_orgexpiredate.setVisibility(View.GONE);
			UserSession userSession = UserSession.getInstance();
			// Organisation type 1 gets the full borrowing toolbar; other types only get a detail
			// button.
			if(userSession.loadOrg().getType()==1){
				holder.layout_toolbar_org.setVisibility(View.VISIBLE);
				if(book.getPageCount()==1){ //pageCount=1 借阅,pageCount=2归还
					holder.layout_org_copycount.setVisibility(View.VISIBLE);					
					holder.item_copycount.setVisibility(View.GONE);
					String dateLabel = "";
					// sourceUrl holds the due date. It is parsed and reformatted as yyyy-MM-dd,
					// and stays empty when missing.
					if(!StringCodec.isNullOrEmpty(book.getSourceUrl())){
						String dateBook = book.getSourceUrl();
						Date date = DateUtils.parse("yyyy-MM-dd",dateBook);
						dateLabel =  DateUtils.format("yyyy-MM-dd",date);
					}
					holder.item_expiredate.setVisibility(View.VISIBLE);
					holder.item_expiredate.setText("到期时间："+dateLabel);
					holder.item_orgexpiredate.setVisibility(View.GONE);
					holder.item_orgexpiredate.setText(dateLabel);
					
					// A borrowed book offers return, renew and detail.
					holder.btnBookOpFunc1.setText(R.string.strActionBookRevert);
					holder.btnBookOpFunc1.setVisibility(View.VISIBLE);
					holder.btnBookOpFunc2.setText(R.string.strActionBookRenew);
					holder.btnBookOpFunc2.setVisibility(View.VISIBLE);
					holder.btnBookOpFunc3.setText(R.string.strActionBookDetail);
					holder.btnBookOpFunc3.setVisibility(View.VISIBLE);
				}else{ //pageCount=0 显示图书副本数
					holder.item_orgexpiredate.setVisibility(View.GONE);
					holder.item_expiredate.setVisibility(View.GONE);	
					holder.layout_org_copycount.setVisibility(View.VISIBLE);					
					holder.item_copycount.setVisibility(View.VISIBLE);
					// Shown as available/total, from wordCount and fileSize; with 0 available, for
					// example "0/4", the third button offers reservation instead of borrowing.
					holder.item_copycount.setText(book.getWordCount()+"/"+book.getFileSize());
					if(book.getWordCount()==0){//可借副本数为0时预约
						holder.btnBookOpFunc1.setText(R.string.strActionBookDetail);
						holder.btnBookOpFunc2.setVisibility(View.GONE);
						holder.btnBookOpFunc3.setText(R.string.strActionBookReserve);
					}else{//借阅
						holder.btnBookOpFunc1.setText(R.string.strActionBookDetail);
						holder.btnBookOpFunc2.setVisibility(View.GONE);
						holder.btnBookOpFunc3.setText(R.string.strActionBookBorrow);
					}					
				}		
			}else{//馆藏竟然不存在？
				// Only the second button, labelled detail, stays visible.
				holder.layout_toolbar_org.setVisibility(View.VISIBLE);			
				holder.btnBookOpFunc1.setText(R.string.strActionBookRevert);
				holder.btnBookOpFunc1.setVisibility(View.GONE);
				holder.btnBookOpFunc2.setText(R.string.strActionBookDetail);
				holder.btnBookOpFunc2.setVisibility(View.VISIBLE);
				holder.btnBookOpFunc3.setText(R.string.strActionBookDetail);
				holder.btnBookOpFunc3.setVisibility(View.GONE);
			}
		} else if(BookShelfActivity.bookshelf_type==BookShelfActivity.BOOKSHELF_TYPE_BOOKCITY){ //books
			holder.layout_toolbar_org.setVisibility(View.VISIBLE);
			holder.item_expiredate.setVisibility(View.GONE);
			holder.layout_org_copycount.setVisibility(View.VISIBLE);					
			holder.item_copycount.setVisibility(View.GONE);
			holder.item_orgexpiredate.setVisibility(View.VISIBLE);
			// The store shelf shows the electronic price and offers detail and buy.
			holder.item_orgexpiredate.setText("￥"+book.getElectronPrice());
			
			holder.btnBookOpFunc1.setVisibility(View.VISIBLE);
			holder.btnBookOpFunc1.setText(R.string.strActionBookDetail);
			holder.btnBookOpFunc2.setVisibility(View.GONE);
			holder.btnBookOpFunc2.setText(R.string.strActionBookDetail);
			holder.btnBookOpFunc3.setVisibility(View.VISIBLE);
			holder.btnBookOpFunc3.setText(R.string.strActionBookBuy);	
		} else if(BookShelfActivity.bookshelf_type==BookShelfActivity.BOOKSHELF_TYPE_PERSONALBOOKSHELF){ //personal
			// Personal shelf: only the detail button is shown and the price label stays hidden.
			holder.layout_toolbar_org.setVisibility(View.VISIBLE);
			holder.item_expiredate.setVisibility(View.GONE);
			holder.layout_org_copycount.setVisibility(View.VISIBLE);					
			holder.item_copycount.setVisibility(View.GONE);
			holder.item_orgexpiredate.setVisibility(View.GONE);
			holder.item_orgexpiredate.setText("￥"+book.getElectronPrice());
			
			holder.btnBookOpFunc1.setVisibility(View.GONE);
			holder.btnBookOpFunc1.setText(R.string.strActionBookDetail);
			holder.btnBookOpFunc2.setVisibility(View.VISIBLE);
			holder.btnBookOpFunc2.setText(R.string.strActionBookDetail);
			holder.btnBookOpFunc3.setVisibility(View.GONE);
			holder.btnBookOpFunc3.setText(R.string.strActionBookBuy);	
		} else if(BookShelfActivity.bookshelf_type==BookShelfActivity.BOOKSHELF_TYPE_RECENTLYREAD){
			holder.layout_toolbar_org.setVisibility(View.GONE);
			holder.item_copycount.setVisibility(View.GONE);
			holder.item_expiredate.setVisibility(View.GONE);
			holder.item_orgexpiredate.setVisibility(View.GONE);
			
			// The first group of settings is overwritten here: the toolbar is shown again with
			// only the detail button.
			holder.layout_toolbar_org.setVisibility(View.VISIBLE);
			holder.item_orgexpiredate.setVisibility(View.GONE);
			holder.item_expiredate.setVisibility(View.GONE);
			holder.layout_org_copycount.setVisibility(View.GONE);					
			holder.item_copycount.setVisibility(View.GONE);
			holder.item_copycount.setText(book.getWordCount()+"/"+book.getFileSize());
			
			holder.btnBookOpFunc1.setVisibility(View.GONE);
			holder.btnBookOpFunc1.setText(R.string.strActionBookDetail);
			holder.btnBookOpFunc2.setVisibility(View.VISIBLE);
			holder.btnBookOpFunc2.setText(R.string.strActionBookDetail);
			holder.btnBookOpFunc3.setVisibility(View.GONE);
			holder.btnBookOpFunc3.setText(R.string.strActionBookReserve);
		}else if (BookShelfActivity.bookshelf_type==BookShelfActivity.BOOKSHELF_TYPE_MYLIBIARY){/// //還書
			holder.layout_toolbar_org.setVisibility(View.GONE);
			holder.item_copycount.setVisibility(View.GONE);
			holder.item_expiredate.setVisibility(View.GONE);
			holder.item_orgexpiredate.setVisibility(View.GONE);
			UserSession userSession = UserSession.getInstance();
			// The due date and the return, renew and detail buttons appear only for organisation
			// type 1; otherwise all labels and the toolbar stay hidden.
			if(userSession.loadOrg().getType()==1){
				holder.layout_toolbar_org.setVisibility(View.VISIBLE);
				holder.layout_org_copycount.setVisibility(View.VISIBLE);					
				holder.item_copycount.setVisibility(View.GONE);
				String dateLabel = "";
				if(!StringCodec.isNullOrEmpty(book.getSourceUrl())){
					String dateBook = book.getSourceUrl();
					Date date = DateUtils.parse("yyyy-MM-dd",dateBook);
					dateLabel =  DateUtils.format("yyyy-MM-dd",date);
				}
				holder.item_expiredate.setVisibility(View.VISIBLE);
				holder.item_expiredate.setText("到期时间："+dateLabel);
				holder.item_orgexpiredate.setVisibility(View.GONE);
				holder.item_orgexpiredate.setText(dateLabel);
				
				holder.btnBookOpFunc1.setText(R.string.strActionBookRevert);
				holder.btnBookOpFunc1.setVisibility(View.VISIBLE);
				holder.btnBookOpFunc2.setText(R.string.strActionBookRenew);
				holder.btnBookOpFunc2.setVisibility(View.VISIBLE);
				holder.btnBookOpFunc3.setText(R.string.strActionBookDetail);
				holder.btnBookOpFunc3.setVisibility(View.VISIBLE);
				
			}			
		}else if (BookShelfActivity.bookshelf_type==BookShelfActivity.BOOKSHELF_TYPE_HISTORYLIBIARY){/// /借書
			// Same layout choice as the organisation shelf, keyed on pageCount 1 for a borrowed
			// book.
			holder.layout_toolbar_org.setVisibility(View.GONE);
			holder.item_copycount.setVisibility(View.GONE);
			holder.item_expiredate.setVisibility(View.GONE);
			holder.item_orgexpiredate.setVisibility(View.GONE);
			UserSession userSession = UserSession.getInstance();
			if(userSession.loadOrg().getType()==1){
				holder.layout_toolbar_org.setVisibility(View.VISIBLE);
				if(book.getPageCount()==1){ //pageCount=1 借阅,pageCount=2归还
					holder.layout_org_copycount.setVisibility(View.VISIBLE);					
					holder.item_copycount.setVisibility(View.GONE);
					String dateLabel = "";
					if(!StringCodec.isNullOrEmpty(book.getSourceUrl())){
						String dateBook = book.getSourceUrl();
						Date date = DateUtils.parse("yyyy-MM-dd",dateBook);
						dateLabel =  DateUtils.format("yyyy-MM-dd",date);
					}
					holder.item_expiredate.setVisibility(View.VISIBLE);
					holder.item_expiredate.setText("到期时间："+dateLabel);
					holder.item_orgexpiredate.setVisibility(View.GONE);
					holder.item_orgexpiredate.setText(dateLabel);
					
					holder.btnBookOpFunc1.setText(R.string.strActionBookRevert);
					holder.btnBookOpFunc1.setVisibility(View.VISIBLE);
					holder.btnBookOpFunc2.setText(R.string.strActionBookRenew);
					holder.btnBookOpFunc2.setVisibility(View.VISIBLE);
					holder.btnBookOpFunc3.setText(R.string.strActionBookDetail);
					holder.btnBookOpFunc3.setVisibility(View.VISIBLE);
				}else{ //pageCount=0 显示图书副本数
					holder.item_orgexpiredate.setVisibility(View.GONE);
					holder.item_expiredate.setVisibility(View.GONE);	
					holder.layout_org_copycount.setVisibility(View.VISIBLE);					
					holder.item_copycount.setVisibility(View.VISIBLE);
					holder.item_copycount.setText(book.getWordCount()+"/"+book.getFileSize());
					if(book.getWordCount()==0){//可借副本数为0时预约
						holder.btnBookOpFunc1.setText(R.string.strActionBookDetail);
						holder.btnBookOpFunc2.setVisibility(View.GONE);
						holder.btnBookOpFunc3.setText(R.string.strActionBookReserve);
					}else{//借阅
						holder.btnBookOpFunc1.setText(R.string.strActionBookDetail);
						holder.btnBookOpFunc2.setVisibility(View.GONE);
						holder.btnBookOpFunc3.setText(R.string.strActionBookBorrow);
					}					
				}	
			}else{//馆藏竟然不存在？
				holder.layout_toolbar_org.setVisibility(View.VISIBLE);			
				holder.btnBookOpFunc1.setText(R.string.strActionBookRevert);
				holder.btnBookOpFunc1.setVisibility(View.GONE);
				holder.btnBookOpFunc2.setText(R.string.strActionBookDetail);
				holder.btnBookOpFunc2.setVisibility(View.VISIBLE);
				holder.btnBookOpFunc3.setText(R.string.strActionBookDetail);
				holder.btnBookOpFunc3.setVisibility(View.GONE);
			}			
		}else if (BookShelfActivity.bookshelf_type==BookShelfActivity.BOOKSHELF_TYPE_MYORDER){/// 預約
			holder.layout_toolbar_org.setVisibility(View.GONE);
			holder.item_copycount.setVisibility(View.GONE);
			holder.item_expiredate.setVisibility(View.GONE);
			holder.item_orgexpiredate.setVisibility(View.GONE);
			
			// Reservation shelf: only the detail button shows, after the first group hides
			// everything.
			holder.layout_toolbar_org.setVisibility(View.VISIBLE);
			holder.item_orgexpiredate.setVisibility(View.GONE);
			holder.item_expiredate.setVisibility(View.GONE);
			holder.layout_org_copycount.setVisibility(View.GONE);					
			holder.item_copycount.setVisibility(View.GONE);
			holder.item_copycount.setText(book.getWordCount()+"/"+book.getFileSize());
			
			holder.btnBookOpFunc1.setVisibility(View.GONE);
			holder.btnBookOpFunc1.setText(R.string.strActionBookDetail);
			holder.btnBookOpFunc2.setVisibility(View.VISIBLE);
			holder.btnBookOpFunc2.setText(R.string.strActionBookDetail);
			holder.btnBookOpFunc3.setVisibility(View.GONE);
			holder.btnBookOpFunc3.setText(R.string.strActionBookReserve);
		}else if(BookShelfActivity.bookshelf_type==BookShelfActivity.BOOKSHELF_TYPE_MYCHILDLIBIARY){ //续借
			holder.layout_toolbar_org.setVisibility(View.GONE);
			holder.item_copycount.setVisibility(View.GONE);
			holder.item_expiredate.setVisibility(View.GONE);
			holder.item_orgexpiredate.setVisibility(View.GONE);
					
			// Shows the due date from sourceUrl and a single detail button in the first slot.
			holder.layout_toolbar_org.setVisibility(View.VISIBLE);
			holder.layout_org_copycount.setVisibility(View.VISIBLE);					
			holder.item_copycount.setVisibility(View.GONE);
			String dateLabel = "";
			if(!StringCodec.isNullOrEmpty(book.getSourceUrl())){
				String dateBook = book.getSourceUrl();
				Date date = DateUtils.parse("yyyy-MM-dd",dateBook);
				dateLabel =  DateUtils.format("yyyy-MM-dd",date);
			}
			holder.item_expiredate.setVisibility(View.VISIBLE);
			holder.item_expiredate.setText("到期时间："+dateLabel);
			holder.item_orgexpiredate.setVisibility(View.GONE);
			holder.item_orgexpiredate.setText(dateLabel);
			
			holder.btnBookOpFunc1.setText(R.string.strActionBookDetail);
			holder.btnBookOpFunc1.setVisibility(View.VISIBLE);
			holder.btnBookOpFunc2.setText(R.string.strActionBookRenew);
			holder.btnBookOpFunc2.setVisibility(View.GONE);
			holder.btnBookOpFunc3.setText(R.string.strActionBookDetail);
			holder.btnBookOpFunc3.setVisibility(View.GONE);

		}
		// Records which cover view shows this position, for DownloadTask.updateView.
		mapShowView.put(recNum, item_cover);
		// Tapping the cover opens or downloads the book through itemClick; exceptions are printed,
		// not shown.
		holder.item_cover.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				try
				{
					itemClick(recNum);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
		
		// Each button passes its current label, so a recycled view with new labels triggers the
		// new action.
		holder.btnBookOpFunc1.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				Button btn = (Button)v;
				itemOrgBookOperateClick(recordNumber,btn.getText().toString());
			}
		});
		holder.btnBookOpFunc2.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				Button btn = (Button)v;
				itemOrgBookOperateClick(recordNumber,btn.getText().toString());
			}
		});
		holder.btnBookOpFunc3.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				Button btn = (Button)v;
				itemOrgBookOperateClick(recordNumber,btn.getText().toString());
			}
		});
		
		// Returning false leaves the long press unconsumed after the activity is told.
		holder.item_cover.setOnLongClickListener(new View.OnLongClickListener(){
			public boolean onLongClick(View v) {
				bookShelfActivity.listviewOnLongClick();
				return false;
			}
	    });
		
		// Delete requests from the cover's flag go through itemDelete(int), which acts only in
		// edit mode.
		holder.item_cover.setOnDeleteBookClickListener(new BookItemView.OnDeleteBookClickListener()
		{
			
			public void OnDelete(View view)
			{
				itemDelete(recordNumber);	
				
			}
		});
		holder.item_read_progress.setPageInfo(book.getStatus(), book.getDownloadCount());
		
		// Progress 2 marks a finished local file; elsewhere in this file 0 means none, 1
		// downloading, 4 paused and 5 failed.
		if(BookOrderApi.isBookFileExists(book)){
			book.setProgress(2);
		}

		// The delete flag appears only in edit mode and only for books with a local file.
		if(edit_mode){
			Book book2 = (Book)books.get(recordNumber);
			if(BookOrderApi.isBookFileExists(book2)){
				holder.item_cover.setShowDeleteFlag(true);
			}else{
				holder.item_cover.setShowDeleteFlag(false);
			}
		}else{
			holder.item_cover.setShowDeleteFlag(false);
		}
		
		// Version 2 books use an image named by file hash and show extra info after the category;
		// other books use the cover file name and may show an expiry date.
		if(book.getVersion()==2){
			imageManager.loadImage(holder.item_cover, new NamedValue(((Book)books.get(recNum)).getFileHashImageName()));
			holder.item_category.setText(((Book)books.get(recNum)).getCategoryName()+"("+((Book)books.get(recNum)).getExtraInfo()+")");
			holder.item_expiredate.setVisibility(View.GONE);
		}else{
			if(book.getType()==1){
				holder.item_expiredate.setVisibility(View.GONE);
			}else if(book.getType()==2){
				if(book.isExpired())
					holder.item_expiredate.setVisibility(View.GONE);
				else{
					// For type 2 books that have not expired, publisherUrl holds a yyyyMMddHHmmss
					// timestamp shown as yyyy-MM-dd after the expiry label.
					Date date = DateUtils.parse("yyyyMMddHHmmss", book.getPublisherUrl());
					String dateLabel =  DateUtils.format("yyyy-MM-dd",date);
					holder.item_expiredate.setText(context.getString(R.string.mExpiredDate)+":"+dateLabel);
					holder.item_expiredate.setVisibility(View.VISIBLE);
				}
			}
	    	imageManager.loadImage(holder.item_cover, new NamedValue(((Book)books.get(recNum)).getCoverFileName()));
	    	holder.item_category.setText(((Book)books.get(recNum)).getCategoryName());
		}
		holder.item_name.setText(book.getBookName());
    	
    	// Queues this row for a cover download on every bind; existing cover files are skipped by
    	// the worker.
    	downloadCoverThread.notifyLoad(recNum);
    	
    	holder.item_cover.setBook(book);	    	
    	holder.item_cover.updateBookStatus(book);
		//下载

		{
			// Checks for the book's local file, named by Book.buildTbfmFileName from its id, to
			// set the pause state and progress.
			String shelfPath = String.valueOf(ReaderHelper.getDownloadDir().getAbsolutePath());			
				
				String path = shelfPath+"/"+Book.buildTbfmFileName(book.getBookId());
				File file  = new File(path);
				if(file.exists()){								
					// A finished book keeps progress 2; any other book with a file is marked
					// paused (4).
					if (book.getProgress() ==2) {
						holder.item_cover.setPause(true);
						book.setProgress(2);
					}else{
						holder.item_cover.setPause(true);
						book.setProgress(4);
						//自动下载 
						if("1".equals(BookShelfActivity.selfLoading))
						{
							// With automatic loading on, the paused book moves to downloading (1)
							// and a task starts unless one is still running for it.
							book.setProgress(1);
							// A rebind while the book's task still runs starts no second one.
							DownloadTask task = (DownloadTask)mapDownloadTask.get(book.getBookId());
							if(task == null || task.getStatus() == AsyncTask.Status.FINISHED){
								task = new DownloadTask(book,recNum);
								task.execute();
								mapDownloadTask.put(book.getBookId(), task);	
							}
						}
					}
				}else{
					// 没有本地路径

					book.setProgress(0);
				}

		}		
		
		// 所有逻辑处理完以后开始更新
    	holder.item_cover.updateBookStatus(book);
    	return convertView;
	}

	/**
	 * 进入书的方法
	 */
	public void itemClick(int position) throws IOException, BookStateException
	{		
		// On the organisation shelf with organisation type 1, a book not yet borrowed (pageCount
		// 0) cannot be opened.
		if(((Book)books.get(position)).getPageCount()==0){
			if (BookShelfActivity.bookshelf_type==BookShelfActivity.BOOKSHELF_TYPE_ORGANIZE && UserSession.getInstance().loadOrg().getType()==1){
				DeviceUtils.showToastCentered(context, "请先借阅图书");
				return;
			}
		}
		// Store books must be bought before they open.
		if (BookShelfActivity.bookshelf_type==BookShelfActivity.BOOKSHELF_TYPE_BOOKCITY){
			DeviceUtils.showToastCentered(context, "请先购买图书");
			return;
		}
		
		Book book = (Book)books.get(position);
		// Also blocks returned books (pageCount 2) on that shelf, with a different message.
		if (book.getPageCount()!=1 && BookShelfActivity.bookshelf_type==BookShelfActivity.BOOKSHELF_TYPE_ORGANIZE){
			if(UserSession.getInstance().loadOrg().getType()==1){
				Toast toast = Toast.makeText(context, context.getString(R.string.mNotBorrow), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();	
				return;
			}								
		}
		
		
		if(book.isExpired()){
				Toast.makeText(context, context.getString(R.string.mInfoExpired), Toast.LENGTH_SHORT).show();
		}else{
			// Version 2 books choose the reader from the stored sort order: 4137 opens the EPUB
			// reader and 0 the PDF reader; any other value opens nothing.
			if(book.getVersion() == 2){
				BookShelfActivity.activity.hideImgMask();
				if(book.getSortOrder()==4137){
					Navigator navigator = Navigator.getInstance();
					navigator.openEpubReader(bookShelfActivity, book);
				}else if(book.getSortOrder()==0){
					Navigator navigator = Navigator.getInstance();
					navigator.openPdfReader(bookShelfActivity, book);
				}
			}else { //edit_mode为false时，不删除图书				
				// In edit mode a tap on a downloaded book does nothing, so it cannot open while
				// delete flags are shown.
				if(!edit_mode || !BookOrderApi.isBookFileExists(book)){
					if(BookOrderApi.isBookFileExists(book)){
						BookShelfActivity.activity.hideImgMask();								
						
						String shelfPath = String.valueOf(ReaderHelper.getDownloadDir().getAbsolutePath());
						String path = shelfPath+"/"+book.getTbfmFileName();
						
						
						
						File file = new File(path);    				
						FileByteReader fb = new FileByteReader(file); 
						byte used[] = new byte[4];
						fb.read(used);
						// The sort order is read from bytes 2 and 3 of the file, low byte first:
						// bytes 0x29 and 0x10 give 0x1029 = 4137, which opens the EPUB reader; any
						// other value opens the PDF reader.
						int sort_order = ((used[2] & 0xFF) |
				                  ((used[3] & 0xFF) << 8));
						book.setSortOrder(sort_order);
						if(sort_order==4137){
							Navigator navigator = Navigator.getInstance();
							navigator.openEpubReader(bookShelfActivity, book);
						}else{
							Navigator navigator = Navigator.getInstance();
							navigator.openPdfReader(bookShelfActivity, book);
						}
					}else{
						// A tap during a download (progress 1) cancels its task and marks the book
						// paused; any other state starts a new task and registers it under the
						// book id.
						if(book.getProgress() == 1){
							DownloadTask task = (DownloadTask)mapDownloadTask.get(book.getBookId());
							if (task!=null){
								task.stopDownload();
								book.setProgress(4);
								holder.item_cover.setPause(true);
							}
							
						}else{ 
							book.setProgress(1);
							DownloadTask task = new DownloadTask(book,position);
							task.execute();
							mapDownloadTask.put(book.getBookId(), task);		
						}
						
					}
				}
			}
		}
		
	}
	
	/**
	 * Cover images are grouped in folders of 10000 ids. Id 12345 gives (12344/10000) = 1, so the
	 * folder is 10001-20000 and the URL ends in 10001-20000/12345/cover/small.png; id 10000 still
	 * falls in 1-10000. The base comes from the system property reader.cover.url, with a built-in
	 * default.
	 */
	public void setBookCoverUrl(Book book){
		long bkid = book.getBookId();
		long lDirFrom = ((bkid-1)/10000)*10000+1;
        long lDirTo = ((bkid-1)/10000+1)*10000;
        
        String lPath = String.format("%d-%d/%d", lDirFrom, lDirTo, book.getBookId());
        String imSite = System.getProperty("reader.cover.url", "http://covers.example") + "/bookdoc/";
        String coverUrl = imSite+lPath+"/cover/small.png";
        book.setCoverImageUrl(coverUrl);
	}
	
	/**
	 * Stores the caller's list itself without refreshing; the caller must call
	 * notifyDataSetChanged.
	 */
	public void setDataSet(ArrayList books){
		this.books = books;
	}
		
	/**
	 * Downloads one book file through BookOrderApi on a background thread. Listener callbacks
	 * update the Book's progress fields, and each progress or completion step repaints the row
	 * that still shows this position.
	 */
	public class DownloadTask extends AsyncTask<String, Integer, BaseResponse>{
		
		Book book;
		BookOrderApi bookManger;
		private int position;
		public DownloadTask(Book book, int position) {
			this.book = book;
			this.position = position;
			bookManger = new BookOrderApi();
		}
		
		/**
		 * Repaints only when the cover registered for this position still has that position, so a
		 * recycled view showing another book is left alone.
		 */
		private void updateView()
		{
			BookItemView item = (BookItemView) mapShowView.get(position);
			if (item != null && item.getPosition() == position)
				{
				item.updateBookStatus(book);
				}
		}

		protected BaseResponse doInBackground(String... params) {
			BaseResponse result = new BaseResponse();
			try {
				DownloadListener listener = new DownloadListener(){

					@Override
					public void onBreak(Object obj, long completedSize) {
						// A break marks the book paused (4) and keeps the completed byte count in
						// totalReadTime.
						book.setProgress(4);
						book.setTotalReadTime(completedSize);
					}

					@Override
					public void onComplete(Object obj,long allSize) {
			        	// Triggers a repaint on the UI thread through onProgressUpdate.
			        	publishProgress(360);
			        	// Leaving the map lets a later bind or tap start a fresh task for this
			        	// book.
			        	mapDownloadTask.remove(book.getBookId());		
						book.setProgress(2);
						// publisherName records when the download completed.
						book.setPublisherName(DateUtils.now());
						try {
							bookManger.prepareBookFile(book);
						} catch (BookStateException e) {
							e.printStackTrace();
						} catch (IOException e){
							e.printStackTrace();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// After the file is prepared the book is added to the local store, then
						// recorded in the organisation table only if no entry with the same id
						// exists yet.
						LocalBookManager.getInstance().addBook(book);
						//检测list是否存在此书
						List<Book> books = BookDatabase.getInstance().getOrgBooks();
						
						for(Book b :books){
							if(b.getBookId()==book.getBookId()){
								return ;
							}
						}
						UserSession us = UserSession.getInstance();
						// lastOpenTime holds the current user id as an integer, 0 if it does not
						// convert.
						book.setLastOpenTime(StringUtils.toInteger(us.getUserId()+"", 0));
						BookDatabase.getInstance().insertOrgBook(book);
					}

					@Override
					public void onError(Object obj, Exception e) {
						book.setProgress(5);
						
					}

					@Override
					public void onGetSize(Object obj, long size) {
						// The total size is kept in totalReadTime and saved to the database.
						book.setTotalReadTime(size);
						BookDatabase.getInstance().updateBookInfo(book);
					}

					@Override
					public void onReceive(Object obj, long completedSize) {
						// Bytes received so far go into lastReadTime; each chunk sets downloading
						// (1) and repaints.
						book.setLastReadTime(completedSize);
						book.setProgress(1);
						publishProgress(0);
					}

						
				};
				result.code = 0;
				result.message = "SUCCESS";
				if(BookShelfActivity.bookshelf_type==BookShelfActivity.BOOKSHELF_TYPE_ORGANIZE){
					// Books fetched from the organisation shelf are tagged through their subtitle
					// field.
					book.setSubtitle("organizeshelf");
				}				
				bookManger.downloadBook(book,listener);				
			} catch (Exception e) {
				// Any failure returns code -1 with the exception text, marks the book failed (5),
				// and a missing-file error is shown as a no-storage-device message.
				result = new LoginResult();
				result.code = -1;
				result.message = e.getMessage();
				if("open failed: ENOENT (No such file or directory)".equals(e.getMessage()))
					result.message ="无存储设备";
				book.setProgress(5);
			} 
			return result;
		}

		@Override
		protected void onPostExecute(BaseResponse result) {
			if (result.code==-1){
				DeviceUtils.showToastCentered(context, result.message);
				// A device-invalid reply starts device verification in the activity.
				if("设备无效".equals(result.message)){
					bookShelfActivity.deviceVerification();
				}
			}
			updateView();
		}

		@Override
		protected void onPreExecute() {
			updateView();
		}
		
		@Override
		protected void onCancelled() {
		}
		
		/**
		 * Cancels the transfer through BookOrderApi; the AsyncTask itself is not cancelled.
		 */
		public void stopDownload(){
			bookManger.cancel();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			updateView();
		}
	}
	
	/**
	 * Runs one organisation action synchronously through BookOrderApi's static calls off the UI
	 * thread, using its own progress dialog. The success codes checked are 501 borrow, 507 renew,
	 * 503 return and 519 buy.
	 */
	public class OrganizeBookOperateTask extends AsyncTask<String, Integer, BorrowResponse>{
		private ProgressDialog progressDialog;
		private BookOrderApi bookManger = new BookOrderApi();
		private Book book;
		private String opFunc;
		private UserSession user;
		public OrganizeBookOperateTask(Book book,String opFunc) {
			this.book = book;
			this.opFunc = opFunc;
			this.user = UserSession.getInstance(); 
		}

		protected BorrowResponse doInBackground(String... params) {
			BorrowResponse result = new BorrowResponse();
			try {
				// With no network the result is code -1 and a network-unavailable message, and no
				// request is made.
				if (DeviceUtils.isNetworkAvailable(context)){
					if(opFunc.equals("borrowBook")){
						BorrowResponse borrowResponse=BookOrderApi.borrowBook(user, book);
						result.code = borrowResponse.code;
						result.message = borrowResponse.message;
						if(result.code == 501){ //请求借阅成功
							result.expireTime = borrowResponse.expireTime;
							book.setSourceUrl( borrowResponse.expireTime);
							book.setPageCount(1);
						}
					}else if(opFunc.equals("reserveBook")){
						BorrowResponse borrowResponse=BookOrderApi.reserveBook(user, book);
						result.code = borrowResponse.code;
						result.message = borrowResponse.message;
					}else if(opFunc.equals("renewBook")){
						BorrowResponse borrowResponse=BookOrderApi.renewBook(user, book);
						result.code = borrowResponse.code;
						result.message = borrowResponse.message;
						if(result.code == 507){
							result.expireTime = borrowResponse.expireTime;
							book.setSourceUrl(result.expireTime);	
						}
					}else if(opFunc.equals("revertBook")){
						BorrowResponse borrowResponse=BookOrderApi.revertBook(user, book);
						result.code = borrowResponse.code;
						result.message = borrowResponse.message;	
						result.copyCount = borrowResponse.copyCount;
						if(result.code == 503){ //归还成功
							book.setWordCount(result.copyCount);
							book.setFileSize(book.getFileSize());
							book.setPageCount(2);
							// Deletes any local file of the returned book on the background
							// thread.
							itemDelete(book); //如果已经下载，删除之
						}
					}else if(opFunc.equals("bookDetail")){
						BorrowResponse borrowResponse=BookOrderApi.getBookDetail(user, book);
						result.code = borrowResponse.code;
						result.message = borrowResponse.message;
						result.bookDetail=borrowResponse.bookDetail;
					}else if(opFunc.equals("buyBook")){
						BorrowResponse borrowResponse=BookOrderApi.buyBook(user, book);
						result.code = borrowResponse.code;
						result.message = borrowResponse.message;	
					}
				}else{
					result.code = -1;
					result.message = "网络连接不可用";
				}
				// Value 1 asks onProgressUpdate to refresh the list on the UI thread.
				publishProgress(1);
			} catch (Exception e) {	
				e.getMessage();
				result.code = -1;
				result.message = e.getMessage();
			} 
			return result;
		}

		@Override
		protected void onPostExecute(BorrowResponse result) {
			progressDialog.dismiss();			
			if(result==null){
				DeviceUtils.showToastCentered(context, "客户端异常");
			}else if(opFunc.equals("bookDetail")){
				// Opens the detail screen with a filled copy, leaving the shelf's book unchanged.
				Book book_dest=(Book) book.clone(); 
				if(book_dest!=null){
					book_dest.setBookName(result.bookDetail.getBookName());
					book_dest.setIntroduction(result.bookDetail.getIntroduction());	
					book_dest.setWordCount(result.bookDetail.getWordCount());	
					book_dest.setFileSize(result.bookDetail.getFileSize());
					book_dest.setAuthor(result.bookDetail.getAuthor());	
					book_dest.setIsbn(result.bookDetail.getIsbn());
					book_dest.setAuthorIntroduction(result.bookDetail.getAuthorIntroduction());	
					book_dest.setOriginalTitle(result.bookDetail.getOriginalTitle());	
					book_dest.setCategoryName(result.bookDetail.getCategoryName());
					book_dest.setPublishDate(result.bookDetail.getPublishDate());	
				}
				Navigator navigator = Navigator.getInstance();
				navigator.openDetail(bookShelfActivity, book_dest);
			}else if(opFunc.equals("buyBook")&&result.code==519){
				// After a successful purchase the user can switch to the personal shelf, which is
				// then reloaded.
				DeviceUtils.showConfirmDialog(bookShelfActivity, "购买成功,是否继续?", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						BookShelfActivity.bookshelf_type=BookShelfActivity.BOOKSHELF_TYPE_PERSONALBOOKSHELF;
						bookShelfActivity.executePersonalBook();
					}			
				});
				
			}else {
				DeviceUtils.showToastCentered(context, result.message);
			}			
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(bookShelfActivity);
			progressDialog.setMessage("稍后,请求处理中");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.show();
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			if(values[0]==1){
				notifyDataSetChanged();
			}else{
				float rate = values[0];
			}
		}

	}
	
	/**
	 * Replaces any earlier dialog reference with a new indeterminate dialog that the user can
	 * cancel with back.
	 */
	public void showDialog(String message){
		progressDialog = new ProgressDialog(bookShelfActivity);
		progressDialog.setMessage(message);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		progressDialog.show();
	}
	
	/**
	 * Builds a BorrowResponse from any reply of the dispatch endpoint. The status comes from
	 * borrowStatus, else resultStatus, else restartStatus, because optString gives "" for missing
	 * keys. For example {"resultStatus":"0"} gives code 0 and an empty message. The msg text is
	 * kept only when the status is "1". If the JSON is malformed, the exception is printed and the
	 * response is returned with whatever fields were set before the error.
	 */
	public  BorrowResponse parse(String result){
		BorrowResponse response=new BorrowResponse();
		try {
			JSONObject resObject=new JSONObject(result);
			String sta=resObject.optString("borrowStatus");	
			if("".equals(sta)){
				sta=resObject.optString("resultStatus");	
			}
			if("".equals(sta)){
				sta=resObject.optString("restartStatus");	
			}
			String msg="";
			if("1".equals(sta)) msg=resObject.optString("msg");
			response.code=StringUtils.toInteger(sta, 1);
			response.message=msg;
			// The due date comes from endTime, or from restartEndTime when endTime is missing.
			response.expireTime=resObject.optString("endTime");
			if("".equals(response.expireTime)){
				response.expireTime=resObject.optString("restartEndTime");
			}
			
			// optInt yields 0 when ableCopies is missing, so a reply without it shows no available
			// copies.
			response.copyCount=resObject.optInt("ableCopies");
			
			Book book=new Book();
			book.setAuthor(resObject.optString("author"));
			book.setBookName(resObject.optString("title"));
			book.setPublishDate(resObject.optString("issuedate"));
			book.setIsbn(resObject.optString("realisbn"));
			// The detail reuses Book fields: code, or "0" when missing, goes into originalTitle,
			// publisher into authorIntroduction, and name into categoryName.
			String code=resObject.optString("code");
			if("".equals(code)){
				code="0";
			}
			book.setOriginalTitle(code);
			book.setCategoryName(resObject.optString("name"));
			book.setAuthorIntroduction(resObject.optString("publisher"));
			book.setElectronPrice(resObject.optString("bookPrice"));
			book.setIntroduction(resObject.optString("bookdes"));
			response.bookDetail=book;//转换bookDetail
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return response;
	}
	
	/**
	 * Grid mode changes getCount to count rows of rownum books.
	 */
	public void setViewMode(int mode){
		this.view_mode = mode;
		this.notifyDataSetChanged(); 
	}

	/**
	 * Ends the cover thread; the shelf calls this when it is destroyed.
	 */
	public void stopLoadCover() {
		downloadCoverThread.setRunning(false);
	}

	/**
	 * Asks every registered task to stop; entries stay in the static map until their onComplete
	 * removes them.
	 */
	public void stopAllDownloadTask() {
		Set<Map.Entry<Long, DownloadTask>> all = mapDownloadTask.entrySet();
 		for(Map.Entry<Long, DownloadTask> task:all){
 			DownloadTask t = (DownloadTask)mapDownloadTask.get(task.getKey());
 			t.stopDownload();
 			
 		}
	}
	
	/**
	 * Maps each list position to the cover view last bound there; getViewList writes it and
	 * DownloadTask.updateView reads it.
	 */
	HashMap mapShowView = new HashMap();
	HashMap mapShowViewHash = new HashMap();


}
