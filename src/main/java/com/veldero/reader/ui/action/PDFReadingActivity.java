/*
 * Shows a downloaded book's PDF in a full-screen reader with two layouts: landscape stacks one
 * PDFImageView per page in a PDFScrollView, and portrait shows a single PDFReaderView whose pages
 * are turned through PDFFlipControler. The static curPosition holds the 1-based current page; the
 * seek bar, page label, bookmark icon and both layouts read and write it. Work from other threads
 * reaches the views through sendMessage and mHandler, and page search runs in TaskPageSearch
 * against PDFPreLoadManager. Reading progress is written to the local database on exit, and
 * TaskSyncReadInfo posts it to the server at open and at exit, then reloads bookmarks and the
 * chapter list.
 */
package com.veldero.reader.ui.action;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.veldero.ah2.R;
import com.veldero.pdfkit.wrapper.SearchMatch;
import com.veldero.reader.data.BookOrderApi;
import com.veldero.reader.data.parse.ReadInfoResponse;
import com.veldero.reader.model.Book;
import com.veldero.reader.model.BookBase;
import com.veldero.reader.model.CatalogReader;
import com.veldero.reader.model.TocEntry;
import com.veldero.reader.model.UserSession;
import com.veldero.reader.net.ApiAction;
import com.veldero.reader.net.ApiUrls;
import com.veldero.reader.net.DeviceUtils;
import com.veldero.reader.ui.BaseActivity;
import com.veldero.reader.ui.adpater.BookCatalogAdapter;
import com.veldero.reader.ui.adpater.PageSearchAdapter;
import com.veldero.reader.ui.widget.ReadLocationSeekBar;
import com.veldero.reader.ui.widget.ReadTipInfoView;
import com.veldero.reader.ui.widget.pdfview.PDFReaderView;
import com.veldero.reader.ui.widget.pdfview.PDFScrollView;
import com.veldero.reader.ui.widget.pdfview.aidl.IPDFWorkerService;
import com.veldero.reader.ui.widget.pdfview.wrapper.ImageCacheManager;
import com.veldero.reader.ui.widget.pdfview.wrapper.PDFDrawManager;
import com.veldero.reader.ui.widget.pdfview.wrapper.PDFFlipControler;
import com.veldero.reader.ui.widget.pdfview.wrapper.PDFImageView;
import com.veldero.reader.ui.widget.pdfview.wrapper.PDFPreLoadManager;
import com.veldero.reader.util.DateUtils;
import com.veldero.reader.util.HttpHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Reader screen; onCreate must finish successfully before the other methods are used, since most
 * of them index pageViews or use loadManager and the views it looks up.
 */
public class PDFReadingActivity extends BaseActivity implements OnClickListener {
	private static final float TARGET_HEAP_UTILIZATION = 0.75f;
	public static PDFReadingActivity activity;
	static String TAG = "PDFReadingActivity";
	/**
	 * Shared 1-based page number. onCreate raises a stored value of 0 or less to 1, and the
	 * landscape neighbour preloading and portrait page turning both read it rather than their own
	 * arguments.
	 */
	public static int curPosition = 1;
	/**
	 * Set in onCreate and refreshed on every orientation change; landscape page views take their
	 * width from screenWidth.
	 */
	public static int screenWidth = 0, screenHeight = 0;
	public static int screenMode = Configuration.ORIENTATION_LANDSCAPE;

	private static Boolean mIsRemoteBound = false;
	Book book;
	TocEntry[] bookChapters;
	CatalogReader bookInfo;
	TocEntry[] bookRootChapters;
	private Button btnHome;
	private ImageView btnCatBookmark;
	ImageView imgbtnBookmark;
	ReadLocationSeekBar sbReadLocation;
	TextView tvPageInfo;
	UserSession user;
	private PDFReaderView pdfview;
	private PDFScrollView pdfScrollView;
	private PDFImageView[] pageViews;
	private ProgressBar progressbar;
	ReadTipInfoView vReadLocationTip;
	PopupWindow catlogWindow;
	private RelativeLayout layout_title, layout_content;
	private LinearLayout layout_searchMore;
	private LinearLayout layout_seekbar;
	private LinearLayout layout_pagenum;
	private ImageView img_btn_search;
	private LinearLayout linearLayoutPdf;
	private PopupWindow searchWindow;
	private TextView search_result;
	private TextView search_more;
	private Button btnSearchMore;
	EditText edtSearchKey;
	Button btnSearch;
	ProgressBar searchingbar;
    private LinearLayout layout_searchinfo;
	ProgressBar footsearchingbar;
	private ListView search_listView;
    
	private TaskSyncReadInfo taskSyncReadInfo;
	TaskPageSearch taskPageSearch;
	/**
	 * Flat list of leaf chapters in table-of-contents order, rebuilt by resolveChapter and
	 * searched by getChapterByPage.
	 */
	ArrayList listAllChapter = new ArrayList();
	/**
	 * Bookmarks of this book keyed by getVersion, which is the field changeBookMark fills with the
	 * page number.
	 */
	HashMap mapBookmark = new HashMap();
	/**
	 * The seek bar listener caches the start page of the current chapter and of the next one here,
	 * so it only searches listAllChapter again when the thumb leaves that range.
	 */
	int curIndexPage = 0;
	int nextIndexPage = 0;
	/**
	 * Starts at -1 so the first progress change always triggers a chapter lookup.
	 */
	int currentChapterIndex = -1;
	String currentChapName = "";
	private PageSearchAdapter pagesearch_adapter;
	private ListView ellistview;
	private ImageCacheManager imageCacheManager = ImageCacheManager
			.getInstance();
	private boolean isNight = false;
	private final int Item_Catalog = 1;
	private final int Item_Note = 2;
	private final int Item_Bookmark = 3;
	private final int Item_Goto = 4;

	private int totalPage = 0;
	// Remote PDF worker service object
	IPDFWorkerService myService;

	public final int LOADING_SHOW = 0;
	public final int LOADING_HIDE = 1;

	public final int SHOW_SYSINFO = 2;
	public final int SHOW_PDF_READER_TOOLBAR = 3;
	public final int HIDE_PDF_READER_TOOLBAR = 4;
	public final int GOTO_PAGE = 5;
	public final int ADJUST_BOOKMARK_IMG_POS = 6; 
	private PDFPreLoadManager loadManager = null;
	

	/**
	 * Runs the UI work queued by sendMessage. Created with the activity on the main thread, so
	 * every case runs there. GOTO_PAGE reads the page from arg1, and ADJUST_BOOKMARK_IMG_POS reads
	 * top from arg1 and left from arg2; LOADING_SHOW and SHOW_SYSINFO have no case and fall
	 * through to default.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case LOADING_HIDE:
				hidePdfLoging();
				break;
			case SHOW_PDF_READER_TOOLBAR:
				showObject();
				break;
			case HIDE_PDF_READER_TOOLBAR:
				hideObject();
				break;
			case GOTO_PAGE:
				PDFFlipControler.gotoPage(msg.arg1); 
				break;	
			case ADJUST_BOOKMARK_IMG_POS:
				adjustBookMarkImgPosition(msg.arg1,msg.arg2);
				break;			
			default:
				break;
			}
		}

	};

	/**
	 * When the remote worker service connects, its binder is wrapped as IPDFWorkerService and one
	 * call is made; a RemoteException from it is only printed.
	 */
	private ServiceConnection conn = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Connect to the remote service using its IPDFWorkerService interface
			myService = IPDFWorkerService.Stub.asInterface(service);
			try {
				myService.max(12, 89);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Cleared on disconnect, so any later user of myService has to check it for null.
			myService = null;
		}
	};

	/**
	 * Each overload builds a fresh Message and queues it on mHandler, letting background code hand
	 * view changes to the main thread.
	 */
	public void sendMessage(int what) {
		Message msg = new Message();
		msg.what = what;
		mHandler.sendMessage(msg);
	}

	public void sendMessage(int what, int arg1) {
		Message msg = new Message();
		msg.what = what;
		msg.arg1 = arg1;
		mHandler.sendMessage(msg);
	}
	public void sendMessage(int what, int arg1,int arg2) {
		Message msg = new Message();
		msg.what = what;
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		mHandler.sendMessage(msg);
	}

	/**
	 * Frees the preload memory and image cache before building a new column of page views.
	 * initLandView has to run before gotoPage, which indexes pageViews, and screenMode is set
	 * first so gotoPage takes the landscape branch.
	 */
	private void chageToLandscape() {
		pdfview.setVisibility(View.GONE);
		loadManager.freeMemeory();
		imageCacheManager.purge();
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		pdfScrollView.setLayoutParams(params);
		pdfScrollView.setVisibility(View.VISIBLE);
		initLandView();
		screenMode = Configuration.ORIENTATION_LANDSCAPE;
		gotoPage(curPosition);

	}

	/**
	 * pageViews is left as it is; setting screenMode before gotoPage sends the jump through
	 * PDFFlipControler to curPosition.
	 */
	private void chageToPortrait() {
		pdfScrollView.setVisibility(View.GONE);
		imageCacheManager.purge();

		loadManager.freeMemeory();

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		pdfview.setLayoutParams(params);
		pdfview.setVisibility(View.VISIBLE);

		screenMode = Configuration.ORIENTATION_PORTRAIT;
		gotoPage(curPosition);

	}

	@Override
	public void onClick(View v) {

	}

	// 目录
	private void popCatlogWindow(View v) {
		// The catalog window is built only once; later calls only reset touch, focus and update
		// flags. If bookInfo is null the list stays empty.
		if (catlogWindow == null) {
			int width, height;
			LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = mLayoutInflater.inflate(R.layout.book_catalog, null);
			view.setBackgroundDrawable(this.getResources().getDrawable(
					R.drawable.reade_corners_rounded_view));
			ListView listview = (ListView) view.findViewById(R.id.listview);
			BookCatalogAdapter adapter = new BookCatalogAdapter(context);
			listview.setAdapter(adapter);
			if (bookInfo != null) {
				try {
					// If loadCatalog throws, the exception is only printed and bookChapters keeps
					// whatever it held before.
					bookChapters = bookInfo.loadCatalog();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				adapter.setDataSet(bookChapters, book);
				adapter.notifyDataSetChanged();
			}
			listview.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					if (catlogWindow != null) {
						catlogWindow.dismiss();
					}
					hideObject();
					// The list positions match bookChapters, so the chapter's page index is taken
					// straight from that array. The jump is queued as GOTO_PAGE instead of being
					// called directly.
					int page = bookChapters[position].getPageIndex();
					sbReadLocation.setProgress(page);
					tvPageInfo.setText(page + " / " + sbReadLocation.getMax());
					sendMessage(GOTO_PAGE, page);
				}

			});
			width = DeviceUtils.getScreenWidth(this);
			height = DeviceUtils.getScreenHeight(this);
			catlogWindow = new PopupWindow(view, width, height);
		}
		catlogWindow.setOutsideTouchable(true);
		catlogWindow.setFocusable(true);
		catlogWindow.update();

	}

	// 信息查找窗口
	final void popSearchWindow(View v) {
		// The search window and its views are built lazily once; later calls only refocus and show
		// it below the search icon.
		if (searchWindow == null) {
			LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = mLayoutInflater.inflate(R.layout.pageserach, null);
			search_listView = (ListView) view.findViewById(R.id.ellistview);
			pagesearch_adapter = new PageSearchAdapter(context);
			layout_searchinfo = (LinearLayout) view
					.findViewById(R.id.layout_searchinfo);
			layout_searchinfo.getBackground().setAlpha(200);
			search_result = (TextView) view.findViewById(R.id.txtSearchInfo);
			btnSearchMore = (Button) view.findViewById(R.id.btnSearchMore);
			searchingbar = (ProgressBar) view.findViewById(R.id.searchingbar);
			btnSearch = (Button) view.findViewById(R.id.btnSearch);
			edtSearchKey = (EditText) view.findViewById(R.id.edtKey);
			edtSearchKey.requestFocus();
			searchingbar.setVisibility(View.GONE);

			search_result.setText("待搜索");

			btnSearch.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(View v) {

					try {
						String key = edtSearchKey.getText().toString();
						searchingbar.setVisibility(View.VISIBLE);
						btnSearch.setVisibility(View.GONE);
						// Runs without parameters, which makes doInBackground start a new search
						// for the key. The spinner is shown and the search button hidden until
						// notifyUpdateSearchResult restores them.
						taskPageSearch = new TaskPageSearch(mHandler, key);
						taskPageSearch.execute();
					} catch (Exception err) {
					}
				}
			});
			// 列表底部的“搜索更多”
			View footerView = mLayoutInflater.inflate(R.layout.pagesearch_more, null);
			search_more = (TextView) footerView.findViewById(R.id.search_more);
			footsearchingbar = (ProgressBar) footerView
					.findViewById(R.id.searchingbar);
			search_more.setText("");

			// Added as a non-selectable footer so tapping it fires its own click handler and not
			// the list's item listener. On older Android versions addFooterView must come before
			// setAdapter, which is why it is added here first.
			search_listView.addFooterView(footerView, null, false);

			search_more
					.setOnClickListener(new android.view.View.OnClickListener() {

						@Override
						public void onClick(View v) {
							searchingbar.setVisibility(View.VISIBLE);
							footsearchingbar.setVisibility(View.VISIBLE);
							btnSearch.setVisibility(View.GONE);
							// The "more" parameter makes doInBackground call searchNext and
							// continue the previous search; the empty key is not used on that
							// path.
							taskPageSearch = new TaskPageSearch(mHandler, "");
							taskPageSearch.execute("more");
						}
					});

			search_listView.setAdapter(pagesearch_adapter);
			// The adapter shares pagesearch_resultlist, so notifyUpdateSearchResult only refills
			// that list and calls notifyDataSetChanged.
			pagesearch_adapter.setDataSet(pagesearch_resultlist);
			pagesearch_adapter.notifyDataSetChanged();
			search_listView
					.setOnItemClickListener(new OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// The only extra row is the footer, placed after the items, so
							// position indexes pagesearch_resultlist directly.
							int page = ((SearchMatch) pagesearch_resultlist
									.get(position)).page;
							sbReadLocation.setProgress(page);
							tvPageInfo.setText(page + " / "
									+ sbReadLocation.getMax());
							sendMessage(GOTO_PAGE, page);
						}

					});
			int width = DeviceUtils.getScreenWidth(context);
			int height = DeviceUtils.getScreenHeight(context);
			float density = DeviceUtils.getDensity(context);
			if (DeviceUtils.isPad(context)) {
				// Pads get a window 400 dp wide and half the screen height scaled by density. For
				// example, a height of 800 at density 2 gives (int)(800 * 0.5 * 2) = 800 px, while
				// the phone branch gives (800 - 65) * 2 = 1470 px.
				searchWindow = new PopupWindow(view, (int) (400 * density),
						(int) (height * 0.5 * density)); 
				searchWindow.setBackgroundDrawable(this.getResources()
						.getDrawable(R.drawable.popwin_bg));
			} else {
				searchWindow = new PopupWindow(view, width, (int) ((height - 65) * density)); 
				searchWindow.setBackgroundDrawable(this.getResources()
						.getDrawable(R.drawable.popwin_bg));
			}
		}
		searchWindow.setFocusable(true);
		searchWindow.update();
		searchWindow.showAsDropDown(img_btn_search);
	}

	/**
	 * Background page search. The first parameter only selects between a new search and a
	 * continued one, and the results are not returned but read back from PDFPreLoadManager in
	 * onPostExecute.
	 */
	public class TaskPageSearch extends AsyncTask<String, Integer, String> {
		Handler uiHandler;
		String strKey;

		public TaskPageSearch(Handler uiHandler, String strKey) {
			this.uiHandler = uiHandler;
			this.strKey = strKey;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected void onPostExecute(String result) {
			notifyUpdateSearchResult();
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				// No arguments starts a new search for strKey; any argument continues the previous
				// one. Exceptions are only logged and null is always returned, so onPostExecute
				// refreshes the list in every case.
				if (params.length == 0) {
					PDFPreLoadManager.getInstance().searchData(strKey);
				} else {
					PDFPreLoadManager.getInstance().searchNext();
				}

			} catch (Exception err) {
				Log.e(TAG,"TaskPageSearch Exception:"+err.getMessage());
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

	}

	/**
	 * Background sync for non-version-2 books. It posts the read progress, replaces the stored
	 * bookmarks with the valid ones, and reloads the catalog to rebuild listAllChapter.
	 */
	public class TaskSyncReadInfo extends
			AsyncTask<String, Integer, ReadInfoResponse> {

		private ProgressDialog progressDialog;
		private BookOrderApi bookManger = new BookOrderApi();

		public TaskSyncReadInfo() {
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onPostExecute(ReadInfoResponse result) {
			return;
		}

		@Override
		protected ReadInfoResponse doInBackground(String... params) {
			// The response keeps its default code unless something throws, in which case code
			// becomes -1 with the exception message; onPostExecute does nothing with it.
			ReadInfoResponse response = new ReadInfoResponse();
			try {
				ArrayList listBookmark = dbManager.getValidBookmarks(book.getBookId());
				RequestParams p = new RequestParams();
				p.put("dispatch", "readinfosync");
				p.put("bookId", String.valueOf(book.getBookId()));
				p.put("userId", String.valueOf(user.getUserId()));
				// lastReadPage is the status written by saveRemoteReadInfo just before this task
				// starts, or at open the local progress that onCreate put in book.
				p.put("lastReadPage", String.valueOf(book.getStatus()));

				String url = ApiUrls.getUrl(ApiAction.SyncApp);
				// HttpHelper.post answers through the callback, so doInBackground continues with
				// the bookmarks without waiting for the server. A resultStatus of "1" shows a
				// centred failure toast, and a network failure is ignored.
				HttpHelper.post(url, p, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String jsonStr) {
						try {
							JSONObject json = new JSONObject(jsonStr);
							String resultStatus = json
									.optString("resultStatus");
							if ("1".equals(resultStatus)) {
								DeviceUtils.showToastCentered(context,
										"更新阅读记录失败...");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onFailure(Throwable err) {
						return;
					}
				});

				// mapBookmark is cleared only when the database returned a list, so a null result
				// keeps the previous map and database rows.
				if (listBookmark != null) {
					mapBookmark.clear();
					for (int i = 0; i < listBookmark.size(); i++) {
						BookBase bmTmp = (BookBase) listBookmark.get(i);
						mapBookmark.put(bmTmp.getVersion(), bmTmp);

					}

					dbManager.replaceBookmarks(book.getBookId(), listBookmark);
				}

				try {
					if (book.getVersion() != 2) {
						bookInfo = new CatalogReader(book);
						bookRootChapters = bookInfo.loadCatalog();
						// A null catalog makes resolveChapter throw, which the inner catches do
						// not handle; the outer catch then turns it into code -1.
						resolveChapter();
					}
				} catch (IOException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			} catch (Exception err) {
				response.code = -1;
				response.message = err.getMessage();
			}
			return response;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.reader_pdf);
		screenWidth = DeviceUtils.getScreenWidth(context);
		screenHeight = DeviceUtils.getScreenHeight(context);
		screenMode = getResources().getConfiguration().orientation;

		pdfview = (PDFReaderView) findViewById(R.id.pdfview);
		pdfview.setAct(this);
		pdfScrollView = (PDFScrollView) findViewById(R.id.pdfview1);
		sbReadLocation = (ReadLocationSeekBar) findViewById(R.id.sbReadLocation);
		vReadLocationTip = (ReadTipInfoView) findViewById(R.id.vReadLocationTip);
		tvPageInfo = (TextView) findViewById(R.id.txtPageinfo);
		progressbar = (ProgressBar) findViewById(R.id.pdfloadingbar);
		layout_seekbar = (LinearLayout) findViewById(R.id.layout_seekbar);
		layout_content = (RelativeLayout) findViewById(R.id.layout_content);
		layout_pagenum = (LinearLayout) findViewById(R.id.layout_pagenum);
		layout_title = (RelativeLayout) findViewById(R.id.layout_title);
		linearLayoutPdf = (LinearLayout) findViewById(R.id.linearLayoutPdf);
		img_btn_search = (ImageView) findViewById(R.id.img_btn_search);
		btnCatBookmark = (ImageView) findViewById(R.id.btnCatBookmark);
		imgbtnBookmark = (ImageView) findViewById(R.id.imgbtnBookmark);
		btnHome = (Button) findViewById(R.id.btnHome);
		activity = this;
		pdfScrollView.setAct(this);
		// The "book" extra is required, since getVersion is called on it right away. Version 2
		// books are looked up locally by file hash, the others by id.
		book = (Book) getIntent().getSerializableExtra("book");
		Book localbook;
		if (book.getVersion() == 2) {
			localbook = dbManager.getBookByMd5(book.getFileHash());
		} else {
			localbook = dbManager.getBookById(book.getBookId());
		}
		// 本地保存的阅读进度优先
		Book progressBook = localbook == null ? book : localbook;
		curPosition = progressBook.getStatus();
		// The open-time sync sends book's status, so book carries the local progress as well.
		book.setStatus(curPosition);
		// The clamp comes after setStatus, so a stored 0 is kept in book while reading starts at
		// page 1.
		if (curPosition <= 0) {
			curPosition = 1;
		}
		loadManager = PDFPreLoadManager.getInstance();
		// If the preload manager cannot open the book, the screen is captured for the bookshelf
		// close animation and the activity finishes before any listener is set up.
		if (!loadManager.init(book, curPosition)) {
			Bitmap bmpShot = DeviceUtils.captureActivity(context, activity);
			BookShelfActivity.activity.startCloseBookAnimation(bmpShot);
			finish();
			return;
		}
		totalPage = loadManager.getMaxPage();
		user = UserSession.getInstance();
		ImageCacheManager.getInstance().reinit();
		try {
			// Only landscape builds page views and scrolls here; portrait just shows the flip view
			// and leaves page drawing to it.
			if (screenMode == Configuration.ORIENTATION_LANDSCAPE) {
				pdfScrollView.setVisibility(View.VISIBLE);
				pdfview.setVisibility(View.GONE);
				initLandView();
				gotoPage(curPosition);
			} else if (screenMode == Configuration.ORIENTATION_PORTRAIT) {
				pdfScrollView.setVisibility(View.GONE);
				pdfview.setVisibility(View.VISIBLE);
			}
		} catch (Exception err) {
			err.printStackTrace();
		}

		// Runs last because it sets the seek bar from curPosition and starts the open-time sync.
		initFunc();
	}

	/**
	 * Toggles the bookmark on curPosition. A new record stores the title through setLocalPath, the
	 * book id through setEndOffset, the file hash through setChecksum and the page through
	 * setVersion. An existing record is marked deleted by its getStartOffset, not removed.
	 */
	public void changeBookMark() {
		BookBase bb = dbManager.findBookmark(book, curPosition);
		if (bb == null) {
			String title = "第" + curPosition + "页";
			BookBase bookBase = new BookBase();
			bookBase.setLocalPath(title);
			bookBase.setEndOffset(book.getBookId());
			bookBase.setChecksum(book.getFileHash());
			bookBase.setFileSize(0);
			bookBase.setUpdateTime(0);
			bookBase.setVersion(curPosition);
			bookBase.setState(BookBase.STATE_ACTIVE);
			dbManager.insertBookmark(bookBase);
			imgbtnBookmark.setVisibility(View.GONE);
		} else {
			imgbtnBookmark.setVisibility(View.GONE);
			dbManager.markBookmarkDeleted(bb.getStartOffset());
		}
	}

	/**
	 * Only has an effect in landscape with page views built: each view is destroyed, the array
	 * dropped and the image cache purged before asking for garbage collection.
	 */
	public void dispose() {
		if (screenMode == Configuration.ORIENTATION_LANDSCAPE) {
			linearLayoutPdf.removeAllViews();
			if (pageViews != null) {
				for (int i = 0; i < pageViews.length; i++) {
					pageViews[i].destroy();
					pageViews[i] = null;
				}
				pageViews = null;
				ImageCacheManager.getInstance().purge();
				System.gc();
			}
		}
	}

	/**
	 * The bookshelf animation starts first, then progress is saved and the sync started, then
	 * views are released before finish.
	 */
	public void finishMe() {
		BookShelfActivity.activity.startCloseBookAnimation(null);
		// Save status of book and synchronize status with remote
		saveRemoteReadInfo();
		dispose();
		finish();
	}

	public ArrayList getAllChapterList() {
		return listAllChapter;
	}

	/**
	 * Depth-first walk that adds only nodes with null or empty children. For example, A with
	 * children B (having C and D) and E adds C, D, E in that order.
	 */
	private void addChildChapters(TocEntry tocroot) {
		TocEntry[] childChapters = tocroot.getChildren();
		if (childChapters != null) {
			if (childChapters.length > 0) {
				for (int i = 0; i < childChapters.length; i++) {
					addChildChapters(childChapters[i]);
				}
			} else {
				listAllChapter.add(tocroot);
			}
		} else {
			listAllChapter.add(tocroot);
		}
	}
 
	/**
	 * A top of 0 is replaced by 1, and the right margin is left plus 10, so left 30 gives a right
	 * margin of 40. The icon is hidden afterwards either way.
	 */
	public void adjustBookMarkImgPosition(int top, int left) {
		RelativeLayout.LayoutParams layoutParams =(RelativeLayout.LayoutParams) imgbtnBookmark.getLayoutParams();//取控件当前的布局参数 
		layoutParams.setMargins(0, top == 0 ? 1 : top, left+10, 0);
		imgbtnBookmark.setLayoutParams(layoutParams);
		imgbtnBookmark.setVisibility(View.GONE);
	}
	/**
	 * Only widths at or above the screen width resize the current page view. The zoom is their
	 * ratio, for example 1600 / 800 = 2.0, and the view's layout size is taken from its scaled
	 * dimensions.
	 */
	public void adjustLandImageView(int pageWidth, PointF zoomCenterImg) {
		if (pageWidth >= screenWidth) {
			int curIndex = curPosition - 1;
			float zoom = pageWidth / (float) screenWidth;
			pageViews[curIndex].initImageInfoByWidth(pageWidth);
			LayoutParams params = pageViews[curIndex]
					.getLayoutParams();
			params.width = pageViews[curIndex].getScalewidth();
			params.height = pageViews[curIndex].getScaleheight();
			pageViews[curIndex].setLayoutParams(params);
			pageViews[curIndex].setZoomScale(zoom);
		}
	}

	final void resolveChapter() {
		// Rebuilds listAllChapter. Roots with no children become entries themselves; the others
		// are replaced by their leaves.
		listAllChapter.clear();
		for (int i = 0; i < bookRootChapters.length; i++) {
			if (bookRootChapters[i].getChildren() != null) {
				if (bookRootChapters[i].getChildren().length > 0) {
					addChildChapters(bookRootChapters[i]);
				} else {
					listAllChapter.add(bookRootChapters[i]);
				}
			} else {
				listAllChapter.add(bookRootChapters[i]);
			}
		}
	}

	// 二分查找页码所在的章节
	public int getChapterByPage(int page) {
		// Binary search over listAllChapter, which must be ordered by ascending getLevel, the
		// start page of each leaf chapter: the last chapter starting at or before page. Example
		// with start pages 1, 10, 20, 30: page 15 gives 1, page 20 gives 2. A page before the
		// first start and an empty list give 0, so callers must check the index against the size.
		int low = 0;
		int mid = 0;
		int high = listAllChapter.size() - 1;
		while (low <= high) {
			mid = (high + low) >>> 1;
			int midVal = ((TocEntry) listAllChapter.get(mid)).getPageIndex();

			if (midVal <= page) {
				low = mid + 1;
			} else {
				high = mid - 1;
			}
		}
		return Math.max(high, 0);
	}

	/**
	 * Because getChapterByPage returns 0 for an empty list, the size check is what sends that case
	 * to the fixed fallback title.
	 */
	public String getChapterTitelByPage(int page) {
		int chapterIndex = getChapterByPage(page);
		int size = listAllChapter.size();
		if (chapterIndex >= 0 && chapterIndex < size) {
			return ((TocEntry) listAllChapter.get(chapterIndex)).getTitle();
		}

		return "无章节信息";
	}

	public int getCurrentPageViewTop() {
		// Returns 0 when no per-page views exist, as in portrait; otherwise it also calls
		// preLoadPage with the current page's 0-based index.
		int top = 0;
		int curIndex = curPosition - 1;
		if (pageViews != null) {
			top = pageViews[curIndex].getTop();
			preLoadPage(curPosition - 1);
		}
		return top;
	}

	/**
	 * Starts the open-time sync, except for version 2 books. Each call creates a new task, and any
	 * exception from starting it is only printed.
	 */
	public void getRemoteReadInfo() {
		if (book.getVersion() != 2) {
			try {
				taskSyncReadInfo = new TaskSyncReadInfo();
				taskSyncReadInfo.execute();
			} catch (Exception err) {
				err.printStackTrace();
			}
		}
	}

	/**
	 * In landscape, page must be between 1 and the number of page views; the view scrolls to that
	 * page's top, but the neighbours within two pages are taken from curPosition, so callers set
	 * curPosition first. With curPosition 1 in a three-page book, indexes 1 and 2 are preloaded.
	 * Portrait ignores page and flips to curPosition.
	 */
	public void gotoPage(int page) {

		if (screenMode == Configuration.ORIENTATION_LANDSCAPE) {
			sendMessage(LOADING_HIDE);
			int top = pageViews[page - 1].getTop();
			int position = curPosition - 1;
			pdfScrollView.scrollPageToX(0, top);
			if (position + 1 < pageViews.length) {
				pageViews[position + 1].preLoad();
			}
			if (position - 1 >= 0) {
				pageViews[position - 1].preLoad();
			}
			if (position + 2 < pageViews.length) {
				pageViews[position + 2].preLoad();
			}
			if (position - 2 >= 0) {
				pageViews[position - 2].preLoad();
			}
		} else {
			PDFFlipControler.gotoPage(curPosition);
		}
	}

	/**
	 * True for any stored record, whatever its state, whereas showPortChangePage treats a deleted
	 * record as no bookmark.
	 */
	public boolean hasBookMark(int page) {
		BookBase bb = dbManager.findBookmark(book, page);
		if (bb == null) {
			return false;
		} else {
			return true;
		}
	}

	public void hideBookMarkImgPosition() {
		imgbtnBookmark.setVisibility(View.GONE); 	 
	}

	/**
	 * Only visible panels are faded out, so repeated calls do not replay the animation. The page
	 * number panel is left as it is.
	 */
	public void hideObject() {
		pdfview.setShowToolBar(false);
		if (layout_seekbar.getVisibility() == View.VISIBLE) {
			layout_seekbar.startAnimation(AnimationUtils.loadAnimation(context,
					R.anim.fade_out));
			layout_seekbar.setVisibility(View.GONE);
		}
		if (layout_title.getVisibility() == View.VISIBLE) {
			layout_title.startAnimation(AnimationUtils.loadAnimation(context,
					R.anim.fade_out));
			layout_title.setVisibility(View.GONE);
		}
	}

	public void hidePdfLoging() {
		progressbar.setVisibility(View.GONE);
	}

	/**
	 * Wires the buttons, seek bar and search icon, then hides the toolbars and starts the
	 * open-time sync.
	 */
	public void initFunc() {

		btnHome.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finishMe();
			}
		});

		btnCatBookmark.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				switchManager.openCatalog(PDFReadingActivity.this, book);
			}
		});

		imgbtnBookmark.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same toggle as changeBookMark, except that the icon switches between the yes and
				// no images here instead of being hidden.
				BookBase bb = dbManager.findBookmark(book, curPosition);
				if (bb == null) {
					String title = "第" + curPosition + "页";
					BookBase bookBase = new BookBase();
					bookBase.setLocalPath(title);
					bookBase.setEndOffset(book.getBookId());
					bookBase.setChecksum(book.getFileHash());
					bookBase.setFileSize(0);
					bookBase.setUpdateTime(0);
					bookBase.setVersion(curPosition);
					bookBase.setState(BookBase.STATE_ACTIVE);
					dbManager.insertBookmark(bookBase);
					imgbtnBookmark
							.setImageResource(R.drawable.ic_bookmark_yes);
				} else {
					imgbtnBookmark.setImageResource(R.drawable.ic_bookmark_no);
					dbManager.markBookmarkDeleted(bb.getStartOffset());
				}
			}
		});

		imgbtnBookmark.setVisibility(View.GONE); 	 
		// The seek bar range is the book's page count, so its progress is the 1-based page number.
		sbReadLocation.setMax(PDFPreLoadManager.getInstance().getMaxPage());
		sbReadLocation.setProgress(curPosition);
		currentChapName = book.getBookName();

		OnSeekBarChangeListener osbcl = new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// 滑动结束后跳转到所选页码
				curPosition = seekBar.getProgress();
				// The seek bar can report 0, but pages are 1-based, so 0 becomes page 1 before
				// jumping.
				if (curPosition == 0) {
					curPosition = 1;
				}
				gotoPage(curPosition);
				vReadLocationTip.setVisibility(View.GONE);
				tvPageInfo.setText(curPosition + " / " + sbReadLocation.getMax());
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				ReadLocationSeekBar rlsb = (ReadLocationSeekBar) seekBar;

				if (vReadLocationTip.getVisibility() == View.GONE)
					vReadLocationTip.setVisibility(View.VISIBLE);

				tvPageInfo.setText(progress + " / " + sbReadLocation.getMax());
				// The chapter is looked up again only on the first change or when progress leaves
				// the range between curIndexPage and nextIndexPage, bounds excluded. With starts
				// 1, 10, 20, progress 15 gives index 1 and the range 10 to 20, so progress 12
				// reuses the cached name.
				if (listAllChapter.size() > 0) {
					if (currentChapterIndex == -1
							|| (progress <= curIndexPage || progress >= nextIndexPage)) {

						TocEntry tocEntry;
						int size = listAllChapter.size();
						currentChapterIndex = getChapterByPage(progress);
						if (currentChapterIndex == 0) {
							tocEntry = ((TocEntry) listAllChapter.get(0));
							currentChapName = tocEntry.getTitle();
							curIndexPage = tocEntry.getPageIndex();
							// For the first chapter, nextIndexPage comes from the second entry
							// only when there are more than two chapters; otherwise it equals
							// curIndexPage, which makes every later change search again.
							if (size > 2) {
								nextIndexPage = ((TocEntry) listAllChapter
										.get(1)).getPageIndex();
							} else {
								nextIndexPage = curIndexPage;
							}
						} else if (currentChapterIndex == size - 1) {
							tocEntry = ((TocEntry) listAllChapter
									.get(currentChapterIndex));
							currentChapName = tocEntry.getTitle();
							curIndexPage = tocEntry.getPageIndex();
							nextIndexPage = curIndexPage;
						} else {
							tocEntry = ((TocEntry) listAllChapter
									.get(currentChapterIndex));
							currentChapName = tocEntry.getTitle();
							curIndexPage = tocEntry.getPageIndex();
							nextIndexPage = ((TocEntry) listAllChapter
									.get(currentChapterIndex + 1)).getPageIndex();
						}

					}
				}
				vReadLocationTip.setArrowPosition(rlsb.getXPosition(),
						currentChapName, progress + "/"
								+ sbReadLocation.getMax());

			}
		};
		sbReadLocation.setChangeListener(osbcl);
		vReadLocationTip.setVisibility(View.GONE);
		tvPageInfo.setText("1" + " / " + sbReadLocation.getMax());

		hidePdfLoging();
		img_btn_search.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popSearchWindow(v);
			}
		});
		hideObject();
		getRemoteReadInfo();
	}

	ArrayList pagesearch_resultlist = new ArrayList();

	/**
	 * Builds one PDFImageView per page, numbered from 1 and sized from screenWidth, so totalPage
	 * and screenWidth must be set first. Every page after the first gets a 15 px top margin; with
	 * three pages the margins are 0, 15, 15.
	 */
	public void initLandView() {
		linearLayoutPdf.removeAllViews();
		imageCacheManager.purge();
		linearLayoutPdf.setOrientation(LinearLayout.VERTICAL);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		linearLayoutPdf.setLayoutParams(params);
		pageViews = new PDFImageView[totalPage];
		for (int i = 0; i < totalPage; i++) {
			pageViews[i] = new PDFImageView(context);
			pageViews[i].setPage(i + 1);

			pageViews[i].initImageInfoByWidth(screenWidth);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					pageViews[i].getScalewidth(),
					pageViews[i].getScaleheight());
			linearLayoutPdf.addView(pageViews[i], layoutParams);

			// The margins are applied to a copy of the parameters the view received from addView,
			// which keeps its scaled width and height.
			LinearLayout.LayoutParams marginParams = new LinearLayout.LayoutParams(
					pageViews[i].getLayoutParams());
			if (i == 0) {
				marginParams.setMargins(0, 0, 0, 0);
			} else {
				marginParams.setMargins(0, 15, 0, 0);
			}
			pageViews[i].setLayoutParams(marginParams);
		}
	}

	/**
	 * Called from onPostExecute on the main thread. The shared list is replaced with the manager's
	 * current results, the spinners are hidden, the search button comes back, and the footer shows
	 * the count.
	 */
	public void notifyUpdateSearchResult() {
		pagesearch_resultlist.clear();
		searchingbar.setVisibility(View.GONE);
		footsearchingbar.setVisibility(View.GONE);
		btnSearch.setVisibility(View.VISIBLE);
		pagesearch_resultlist.addAll(PDFPreLoadManager.getInstance()
				.getSearchList());
		search_more
				.setText("已搜索到" + pagesearch_resultlist.size() + "条结果\n点击搜索更多");
		pagesearch_adapter.notifyDataSetChanged();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Screen size is refreshed before switching, because landscape page views are sized
			// from screenWidth. Portrait also passes it to PDFDrawManager. screenMode is assigned
			// only after the switch; each switch sets it before it goes to the page.
			screenWidth = DeviceUtils.getScreenWidth(this);
			screenHeight = DeviceUtils.getScreenHeight(this);
			chageToLandscape();
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			screenWidth = DeviceUtils.getScreenWidth(this);
			screenHeight = DeviceUtils.getScreenHeight(this);
			PDFDrawManager.screenWidth = screenWidth;
			PDFDrawManager.screenHeight = screenHeight;
			chageToPortrait();
		}

		// Any orientation other than landscape or portrait is stored as-is without switching
		// layouts.
		screenMode = newConfig.orientation;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press, with repeat count 0, closes the book; other keys are reported
		// as not handled.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finishMe();
			return true;
		}

		return false;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Called with a 0-based index. It acts only when the page has changed: it moves the seek bar,
	 * label and curPosition to that page and preloads up to two neighbours on each side. curIndex
	 * 4 makes page 5 current and preloads indexes 5, 3, 6 and 2.
	 */
	public void preLoadPage(int curIndex) {
		if (curPosition != curIndex + 1) {
			sbReadLocation.setProgress(curIndex + 1);
			curPosition = curIndex + 1;

			tvPageInfo.setText((curIndex + 1) + " / " + sbReadLocation.getMax());
			if (curIndex + 1 < pageViews.length) {
				pageViews[curIndex + 1].preLoad();
			}
			if (curIndex - 1 >= 0) {
				pageViews[curIndex - 1].preLoad();
			}
			if (curIndex + 2 < pageViews.length) {
				pageViews[curIndex + 2].preLoad();
			}
			if (curIndex - 2 >= 0) {
				pageViews[curIndex - 2].preLoad();
			}
		}
	}

	/**
	 * Works only in landscape, where pageViews exists.
	 */
	public void reloadImageView() {
		int curIndex = curPosition - 1;
		pageViews[curIndex].reLoadImage();
	}

	private byte[] request;
	private ReadInfoResponse response;
	private String title;
	private String readingTitle;
	private String readingPages;
	private int preselectedItemPosition;
	private int selectedItemPosition;

	/**
	 * Stores the current page as the status and a yyyyMMddHHmmss timestamp through
	 * setPublisherName. The local database is written before any network work, so progress is kept
	 * even without a sync. Version 2 books are saved locally only.
	 */
	public void saveRemoteReadInfo() {
		book.setStatus(curPosition);
		book.setPublisherName(DateUtils.format("yyyyMMddHHmmss", new Date()));
		dbManager.updateReadProgress(book);
		if (book.getVersion() != 2) {
			try {
				taskSyncReadInfo = new TaskSyncReadInfo();
				taskSyncReadInfo.execute();
			} catch (Exception err) {
				err.printStackTrace();
			}
		}
	}

	/**
	 * In portrait only the indicators are updated; in landscape the scroll view jumps to the page.
	 */
	public void showChangePage(int page) {
		if (screenMode == Configuration.ORIENTATION_PORTRAIT) {
			showPortChangePage(page);
		} else {
			gotoPage(page);
		}
	}

	/**
	 * Refreshes the seek bar from curPosition before showing it. Seek bar and title fade in on
	 * every call, while the page number panel fades in only if hidden.
	 */
	public void showObject() {
		pdfview.setShowToolBar(true);
		sbReadLocation.setMax(PDFPreLoadManager.getInstance().getMaxPage());
		sbReadLocation.setProgress(curPosition);
		if (layout_pagenum.getVisibility() != View.VISIBLE) {
			layout_pagenum.startAnimation(AnimationUtils.loadAnimation(context,
					R.anim.fade_in));
			layout_pagenum.setVisibility(View.VISIBLE);

		}
		layout_seekbar
				.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in));
		layout_title
				.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in));
		layout_seekbar.setVisibility(View.VISIBLE);
		layout_title.setVisibility(View.VISIBLE);
	}

	public void showPageNumber(boolean isShow) {
		if (isShow) {
			if (layout_pagenum.getVisibility() != View.VISIBLE) {
				layout_pagenum.startAnimation(AnimationUtils.loadAnimation(this,
						R.anim.fade_in));
				layout_pagenum.setVisibility(View.VISIBLE);

			}
		} else {
			// Hiding always plays the fade-out, even when the panel is already gone.
			layout_pagenum.startAnimation(AnimationUtils.loadAnimation(this,
					R.anim.fade_out));
			layout_pagenum.setVisibility(View.GONE);
		}
	}

	public void showPdfLoging() {
		progressbar.setVisibility(View.VISIBLE);
	}

	/**
	 * A page outside 1 to the page count shows a toast ending with the valid range, such as
	 * "(1-120)" for 120 pages, and leaves all state unchanged. Otherwise it moves curPosition, the
	 * bookmark icon, the seek bar, the tip and the label, but not the page view itself.
	 */
	public void showPortChangePage(int curPos) {
		int maxPage = PDFPreLoadManager.getInstance().getMaxPage();
		if (curPos > maxPage || curPos <= 0) {
			Toast.makeText(
					context,
					context.getString(R.string.mBeyondPageScope) + "(1-"
							+ maxPage + ")", Toast.LENGTH_SHORT).show();
			return;
		}
		curPosition = curPos;
		BookBase bb = dbManager.findBookmark(book, curPosition);
		// A missing record and a deleted one both show the empty bookmark icon.
		if (bb == null || (bb != null && bb.getState() == BookBase.STATE_DELETED)) {
			imgbtnBookmark.setImageResource(R.drawable.ic_bookmark_no);
		} else {
			imgbtnBookmark.setImageResource(R.drawable.ic_bookmark_yes);
		}
		sbReadLocation.setMax(PDFPreLoadManager.getInstance().getMaxPage());
		sbReadLocation.setProgress(curPosition);
		vReadLocationTip.setArrowPosition(sbReadLocation.getXPosition(),
				book.getBookName(),
				curPosition + "/" + sbReadLocation.getMax());

		tvPageInfo.setText(curPosition + " / " + sbReadLocation.getMax());
	}
}
