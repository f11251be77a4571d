/*
 * Shows one e-book's details, read from the intent's "book" extra, and runs borrow, reserve,
 * renew, return, buy and detail requests on it. onCreate picks a pad or phone layout, then
 * initLayout binds the views and fields and ends in initData. initData uses the bookshelf type,
 * the organisation type and the book's pageCount to decide whether copy counts or an expiry date
 * are shown. Each request runs in OrganizeBookOperateTask off the UI thread; the task may change
 * the Book's fields, asks for initData to run again through publishProgress, and toasts the
 * returned message.
 */
package com.veldero.reader.ui.action;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldero.ah2.R;
import com.veldero.reader.data.BookOrderApi;
import com.veldero.reader.data.ImageManager;
import com.veldero.reader.data.parse.BorrowResponse;
import com.veldero.reader.exception.BookStateException;
import com.veldero.reader.model.Book;
import com.veldero.reader.model.NamedValue;
import com.veldero.reader.model.UserSession;
import com.veldero.reader.net.DeviceUtils;
import com.veldero.reader.net.ReaderHelper;
import com.veldero.reader.ui.BaseActivity;
import com.veldero.reader.ui.widget.BookItemView;
import com.veldero.reader.util.DateUtils;
import com.veldero.reader.util.StringUtils;

/**
 * 
* @Description: 电子书 图书详情
 */
public class BookDetailActivity 
	extends BaseActivity
	implements View.OnClickListener
{
	private static final String TAG = "BookDetailActivity";
	/** 返回按钮 */
	private Button btnBackward;
	/** 电子书封面 */
	private BookItemView item_cover;
	/** 电子书名 */
	private TextView txtBookName;
	/** 简介 */
	private TextView txtIntro;
	/** 作者 */
	private TextView txtAuthor;
	/** ISBN */
	private TextView txtISBN;
	/** 价格 */
	private TextView txtPrice;
	/** 出版社 */
	private TextView txtPublisher;
	/** 出版日期 */
	private TextView txtPublishDate;
	/** 类型 */
	private TextView txtCategory;
	/** 图书副本数 */
	private TextView item_copycount;
	/** 图书过期时间 */
	private TextView item_orgexpiredate;
	/** 图书过期时间 layout */
	private LinearLayout layout_orgexpiredate;
	/** 图书副本数 layout */
	private LinearLayout layout_org_copycount;
	/** 价格 layout */
	private LinearLayout layout_price;
	/**
	 * The book on screen, set once in onCreate and read by initLayout and initData; the confirm
	 * dialogs pass this same object to the task, which may change its fields on the background
	 * thread before initData redraws it.
	 */
	Book book;
	
	/*
	 * 显示电子书详细信息
	 */
	private void bookDetail(Book dbook)
	{
		// 开启线程执行
		new OrganizeBookOperateTask(this, dbook,"bookDetail")
				.execute();
	}
	/*
	 * 借阅图书
	 */
	final void borrowBook(Book book)
	{
		// 开启线程执行
		new OrganizeBookOperateTask(this, book,"borrowBook")
				.execute();
	}
	/*
	 * 购买图书
	 */
	final void buyBook(Book book)
	{
		// 开启线程执行
		new OrganizeBookOperateTask(this, book,"buyBook")
				.execute();
	}
	/*
	 * 根据不同的书架类型 绑定数据
	 */
	final void initData()
	{
		layout_price.setVisibility(View.GONE);
		// Only the organisation shelf, with an organisation whose type is 1, shows the copy-count
		// or expiry rows; the shelf type comes from a static field of BookShelfActivity, not from
		// this book.
		if (BookShelfActivity.bookshelf_type == BookShelfActivity.BOOKSHELF_TYPE_ORGANIZE
				&& UserSession.getInstance().loadOrg().getType() == 1) {

			// Here wordCount and fileSize are shown as the two halves of the copy count, and
			// sourceUrl holds the expiry date; the branch below decides which of the two rows is
			// visible.
			item_copycount.setText(book.getWordCount()+"/"+ book.getFileSize());
			item_orgexpiredate.setText(book.getSourceUrl());
			// 机构图书借阅成功之后但为上架，过期时间则为借阅成功返回的信息
			if (book.getPageCount() == 1) {
				layout_org_copycount.setVisibility(View.GONE);
				layout_orgexpiredate.setVisibility(View.VISIBLE);
				// The expiry text from sourceUrl is parsed and re-formatted with the same
				// yyyy-MM-dd pattern before it replaces the raw text set above.
				String expireDatetime = DateUtils.format("yyyy-MM-dd",
						DateUtils.parse("yyyy-MM-dd", book.getSourceUrl()));
				item_orgexpiredate.setVisibility(View.VISIBLE);
				item_orgexpiredate.setText(expireDatetime);// 返回过期时间为yyyy-MM-dd格式
			} else {
				layout_orgexpiredate.setVisibility(View.GONE);
				// Any pageCount other than 1, including the 2 set after a return, shows the
				// copy-count row instead of the expiry row.
				layout_org_copycount.setVisibility(View.VISIBLE);
				// 上架后显示已借副本数：参阅副本数
				item_copycount.setText(book.getWordCount()
						+ "/" + book.getFileSize());
				book.getWordCount();
			}

		} else {
			// 其他类型图书都不显示图书过期信息
			layout_org_copycount.setVisibility(View.GONE);
			// On every other shelf both rows and the copy-count text stay hidden.
			layout_orgexpiredate.setVisibility(View.GONE);
			item_copycount.setVisibility(View.GONE);
		}
	}

	private void initEvent()					{
		btnBackward.setOnClickListener(this);			
	}
	
	private void initLayout()
	{
		// Runs after setContentView, so findViewById searches the chosen layout; a layout lacking
		// one of these ids gives null and a later setText fails.
		btnBackward   = (Button)findViewById(R.id.btnBackward);
		item_cover = (BookItemView)findViewById(R.id.item_cover);
		txtBookName   = (TextView)findViewById(R.id.txtBookName);
		txtIntro  	  = (TextView)findViewById(R.id.txtIntro);
		txtAuthor     = (TextView)findViewById(R.id.txtAuthor);
		txtISBN 	= (TextView)findViewById(R.id.txtISBN);
		txtPrice = (TextView) findViewById(R.id.txtPrice);
		txtPublisher  = (TextView)findViewById(R.id.txtPublisher);
		txtPublishDate  = (TextView)findViewById(R.id.txtPublishDate);
		txtCategory  = (TextView)findViewById(R.id.txtCategory);
		item_copycount = (TextView) findViewById(R.id.item_copycount);
		item_orgexpiredate = (TextView) findViewById(R.id.item_orgexpiredate);
		layout_org_copycount = (LinearLayout) findViewById(R.id.layout_org_copycount);
		layout_orgexpiredate = (LinearLayout) findViewById(R.id.layout_orgexpiredate);
		layout_price = (LinearLayout) findViewById(R.id.book_price);				
		
		//加载电子书封面
		ImageManager.getInstance(context).loadImage(item_cover, new NamedValue(book.getCoverFileName()));		
	
		txtBookName.setText(book.getBookName());
		txtIntro.setText(book.getIntroduction());		
		txtAuthor.setText(book.getAuthor());		
		txtISBN.setText(book.getIsbn());
		txtPublisher.setText(book.getAuthorIntroduction());//出版商
		String pubDate=book.getPublishDate();//出版日期
		 if (StringUtils.isNotBlank(pubDate) && pubDate.length() > 10)//如果出版时间字段长度不为空，则 只取年月日的日期格式
		 {
			 // A date longer than 10 characters keeps its first 10, the yyyy-MM-dd part; a shorter
			 // one, such as a year alone, is shown as it is.
			 pubDate=pubDate.substring(0, 10);	 
		 }
		txtPublishDate.setText(pubDate);
		txtCategory.setText(book.getCategoryName());//书籍类型
		// 根据不同的书架类型 绑定数据
		initData();
	}
	
	final void itemDelete(Book dbook)
	{
		// Files are deleted only when BookOrderApi reports they exist; this is called on the
		// task's background thread after a successful return.
		if (BookOrderApi.isBookFileExists(dbook)) {
			try {
				
					// If deleteTaskFiles throws BookStateException, the catch below leaves
					// progress unchanged and reports nothing.
					ReaderHelper.deleteTaskFiles(dbook);// 删除文件
					dbook.setProgress(0);// 恢复到初始状态

			} catch (BookStateException e) {
			}
		}
	}

	
	/**
	 * 图书操作事件响应
	 * @param strActionType
	 */
	private void itemOrgBookOperateClick(String strActionType)
	{
		// The action is matched by text against localized string resources, so any other string
		// does nothing; each dialog passes the book field as it stands when the user confirms.
		if (strActionType.equals(context.getResources().getString(R.string.strActionBookBorrow)))//借阅
		{	
			DeviceUtils.showConfirmDialog(this, "是否借阅?", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
                     borrowBook(book);
				}
			});
		}
		else if (strActionType.equals(context.getResources().getString(R.string.strActionBookReserve)))//预约
		{	
			DeviceUtils.showConfirmDialog(this, "是否预约?", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
                     reserveBook(book);
				}
			});
		}
		else if (strActionType.equals(context.getResources().getString(R.string.strActionBookRenew)))//续借
		{	
			DeviceUtils.showConfirmDialog(this, "是否续借?", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					renewBook(book);
				}
			});
		}
		else if (strActionType.equals(context.getResources().getString(R.string.strActionBookRevert)))//归还
		{	
			DeviceUtils.showConfirmDialog(this, "是否归还?", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					revertBook(book);
				}
			});
		}
		else if (strActionType.equals(context.getResources().getString(R.string.strActionBookBuy)))//购买
		{	
			DeviceUtils.showConfirmDialog(this, "是否使用E币购买?", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					buyBook(book);
				}
			});

		}
	}
	/*
	 * 续借图书
	 */
	final void renewBook(Book book)
	{
		// 开启线程执行
		new OrganizeBookOperateTask(this, book, "renewBook")
				.execute();
	}
	/*
	 * 预约图书
	 */
	final void reserveBook(Book book)
	{
		// 开启线程执行
		new OrganizeBookOperateTask(this, book, "reserveBook")
				.execute();
	}
	/*
	 * 归还图书
	 */
	final void revertBook(Book book)
	{
		// 开启线程执行
		new OrganizeBookOperateTask(this, book, "revertBook")
				.execute();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
			case R.id.btnBackward:
			{
				this.finish();	
				break;
			}
		}		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (DeviceUtils.isPad(context)==true)			
			setContentView(R.layout.book_detail);
		else
			setContentView(R.layout.book_detail_phone);				
		// The book must arrive as a Serializable extra named "book", since initLayout reads it
		// immediately.
		book=(Book)getIntent().getSerializableExtra("book");
		initLayout();
		initEvent();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * Each instance runs one request named by opFunc: onPreExecute shows a cancelable progress
	 * dialog, doInBackground calls BookOrderApi and copies the needed fields into a new
	 * BorrowResponse, onProgressUpdate reruns initData, and onPostExecute dismisses the dialog and
	 * toasts the message.
	 */
	public class OrganizeBookOperateTask extends AsyncTask<String, Integer, BorrowResponse>
	{
		final BookDetailActivity activity;
		private ProgressDialog progressDialog;
		private BookOrderApi bookManger = new BookOrderApi();
		private UserSession user;
		private Book book;
		private String opFunc;
		
		/**
		 * opFunc must be one of the six names tested in doInBackground; any other leaves the
		 * response as BorrowResponse's constructor made it. The user session is captured when the
		 * task is built.
		 */
		public OrganizeBookOperateTask(
			BookDetailActivity activity, 
			Book book,
			String opFunc)
		{
			super();
			this.activity = activity;		
			this.book = book;
			this.opFunc = opFunc;
			user = UserSession.getInstance();
		}
		
		@Override
		protected BorrowResponse doInBackground(String... params) {
			BorrowResponse retBookResponse = new BorrowResponse();
			
			try 
			{						
				// With no network no API call is made: the code is -1 with an offline message, and
				// publishProgress still runs.
				if (DeviceUtils.isNetworkAvailable(activity.context))
				{
					if(opFunc.equals("borrowBook"))
					{
						BorrowResponse retbrs = this.bookManger.borrowBook(user, book);	
						retBookResponse    .code = retbrs.code;
						retBookResponse.message = retbrs.message;
						retBookResponse.expireTime=retbrs.expireTime;
						// On success (501) the borrow expiry goes into sourceUrl and pageCount
						// becomes 1, so the next initData shows the expiry row.
						if (retbrs.code == 501) {
							book.setSourceUrl(retbrs.expireTime);
							book.setPageCount(1);
						}
					}
					else if(opFunc.equals("reserveBook"))
					{
						BorrowResponse retResponse = this.bookManger.reserveBook(user, book);
						retBookResponse    .code = retResponse.code;
						retBookResponse.message = retResponse.message;
					}
					else if(opFunc.equals("renewBook"))
					{
						BorrowResponse retrs = this.bookManger.renewBook(user, book);
						retBookResponse    .code = retrs.code;
						retBookResponse.message = retrs.message;
						retBookResponse.expireTime=retrs.expireTime;
						// A 507 renew result only replaces the expiry in sourceUrl; pageCount is
						// left as it was, so the expiry row appears only if the book was already
						// marked 1.
						if (retrs.code == 507)
							book.setSourceUrl(retBookResponse.expireTime);
					}
					else if(opFunc.equals("revertBook"))
					{
						BorrowResponse retrs = this.bookManger.revertBook(user, book);
						retBookResponse    .code = retrs.code;
						retBookResponse.message = retrs.message;
						retBookResponse.copyCount=retrs.copyCount;
						// After a return (503), the returned copy count replaces wordCount and
						// pageCount becomes 2, which switches the display back to copy counts.
						if (retrs.code == 503) {
							book.setWordCount(retBookResponse.copyCount);
							book.setFileSize(book.getFileSize());
							book.setPageCount(2);
							//归还后需要删除本地文件
							activity.itemDelete(book);
						}
					}
					else if(opFunc.equals("bookDetail"))
					{
						// Detail and buy results copy bookDetail into the response but leave the
						// Book unchanged, so initData shows nothing new for them.
						BorrowResponse retrs = this.bookManger.getBookDetail(user, book);
						retBookResponse    .code = retrs.code;
						retBookResponse.message = retrs.message;
						retBookResponse.bookDetail=retrs.bookDetail;
					}
					else if(opFunc.equals("buyBook"))
					{
						BorrowResponse retrs = this.bookManger.buyBook(user, book);
						retBookResponse    .code = retrs.code;
						retBookResponse.message = retrs.message;
						retBookResponse.bookDetail = retrs.bookDetail;
					}
					
				}
				else 
				{					
					retBookResponse    .code = -1;						
					retBookResponse.message = "网络连接不可用,未同步书橱";	
					
				}			
				// Reached after any branch, including the offline one, so initData redraws the
				// changed book before onPostExecute; an exception skips it, and then no redraw
				// happens.
				publishProgress(1);
			}
			catch (Exception e)
			{
				e.getMessage();
				// Any exception from the API or the book update becomes code -1 with the
				// exception's message, which onPostExecute then toasts.
				retBookResponse    .code = -1;						
				retBookResponse.message = e.getMessage();
			}
			return retBookResponse;
		}

		@Override
		protected void onPostExecute(BorrowResponse result)
		{			
			// The dialog was built in onPreExecute, which runs before doInBackground, so it is set
			// by now.
			this.progressDialog.dismiss();
			if  (result == null)
			{
				DeviceUtils.showToastCentered(activity.context, "客户端异常");
			}
			else
			{
		        DeviceUtils.showToastCentered(activity.context, result.message);
			}
			
		}

		@Override
		protected void onPreExecute()
		{
			this.progressDialog = new ProgressDialog(activity);
			this.progressDialog.setMessage("稍后,请求处理中");
			this.progressDialog.setIndeterminate(true);
			this.progressDialog.setCancelable(true);
			this.progressDialog.show();
		}

		@Override
		protected void onProgressUpdate( Integer... progress)
		{
			// onProgressUpdate runs on the UI thread, which is why initData is called from here;
			// only the value 1 triggers the redraw.
			if (progress[0] == 1)
				activity.initData();
			else
				progress[0].intValue();
				
		}		
	}
}
