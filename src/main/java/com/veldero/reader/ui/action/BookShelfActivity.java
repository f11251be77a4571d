/*
 * Drives a book-shelf screen that lists books from one of eight sources chosen by bookshelf_type.
 * Most sources are fetched page by page from one sync endpoint; the personal shelf, when offline,
 * is rebuilt from the local database instead. Each loader posts a dispatch name plus page,
 * category, order and keyword. Its success handler parses the JSON with parse, appends to the
 * static books list, copies the matches into filterbooks (the list the adapter shows), sorts them,
 * and then reloads the category counts into SessionManager's registry. Popup windows change the
 * source, category and sort name, and each change reruns the matching loader; startup waits for a
 * userLogin reply before the first shelf loads.
 */
package com.veldero.reader.ui.action;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.SearchRecentSuggestions;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veldero.ah2.R;
import com.veldero.reader.data.AccountApi;
import com.veldero.reader.data.BookOrderApi;
import com.veldero.reader.data.Navigator;
import com.veldero.reader.data.SessionManager;
import com.veldero.reader.data.parse.BookshelfResponse;
import com.veldero.reader.data.parse.LoginResult;
import com.veldero.reader.exception.BookStateException;
import com.veldero.reader.model.Book;
import com.veldero.reader.model.BookCategory;
import com.veldero.reader.model.BookXmlParser;
import com.veldero.reader.model.CacheItem;
import com.veldero.reader.model.OrgInfo;
import com.veldero.reader.model.ResourceEntry;
import com.veldero.reader.model.UserSession;
import com.veldero.reader.net.ApiAction;
import com.veldero.reader.net.ApiUrls;
import com.veldero.reader.net.DeviceUtils;
import com.veldero.reader.net.ReaderHelper;
import com.veldero.reader.net.ResultCode;
import com.veldero.reader.net.local.LocalBookManager;
import com.veldero.reader.ui.BaseActivity;
import com.veldero.reader.ui.action.views.XListView;
import com.veldero.reader.ui.adpater.BookAssortAdpater;
import com.veldero.reader.ui.adpater.BookShelfCatAdpater;
import com.veldero.reader.ui.adpater.BookShelfListViewAdapter;
import com.veldero.reader.ui.adpater.BookSortAdpater;
import com.veldero.reader.ui.widget.BookItemView;
import com.veldero.reader.ui.widget.HCBounceListView;
import com.veldero.reader.util.DateUtils;
import com.veldero.reader.util.DeviceJson;
import com.veldero.reader.util.FileUtils;
import com.veldero.reader.util.HttpHelper;
import com.veldero.reader.util.PinyinUtils;
import com.veldero.reader.util.StringUtils;
import com.veldero.reader.util.XmlBuilder;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.text.Collator;
import java.text.RuleBasedCollator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The activity is itself the listener for gestures, clicks, list scrolling and XListView refresh,
 * so one instance serves all its widgets. The AbsListView scroll callbacks are empty, and among
 * the gesture callbacks only long press and single tap up change any state.
 */
public class BookShelfActivity extends BaseActivity implements GestureDetector.OnGestureListener, View.OnClickListener,
		AbsListView.OnScrollListener, XListView.IXListViewListener {

	//0代表组织书架；1代表书城；2代表最近阅读；3代表我的借阅；4代表历史借阅；5代表我的预定；6代表个人书橱；7代表孩子借阅
	public final static int BOOKSHELF_TYPE_BOOKCITY = 1;
	/**
	 * Shelf type values equal the offset stored in each ResourceEntry of the shelf picker, which
	 * the picker casts straight into bookshelf_type. Type 7 reuses the current-borrowing loader
	 * with child ids.
	 */
	public final static int BOOKSHELF_TYPE_HISTORYLIBIARY = 4;
	public final static int BOOKSHELF_TYPE_MYCHILDLIBIARY = 7;
	public final static int BOOKSHELF_TYPE_MYLIBIARY = 3;
	public final static int BOOKSHELF_TYPE_MYORDER = 5;
	public final static int BOOKSHELF_TYPE_ORGANIZE = 0;
	public final static int BOOKSHELF_TYPE_PERSONALBOOKSHELF = 6;
	public final static int BOOKSHELF_TYPE_RECENTLYREAD = 2;

	private static final String TAG = "BookSelfActivity";

	/**
	 * Set to the newest instance in onCreate; onDestroy compares itself against this before
	 * stopping cover loading on the shared adapter.
	 */
	public static BookShelfActivity activity;
	/**
	 * Static, so every instance shares one list adapter; onCreate replaces it and binds it to
	 * filterbooks.
	 */
	static BookShelfListViewAdapter adapter_listview;
	public static BookShelfActivity bookShelfActivity;
	/**
	 * Mode codes passed to setViewMode and saved through sessionManager: 1 shows the GridView and
	 * 2 shows the pull-to-refresh list.
	 */
	private static int VIEW_MODE_GRID = 1;
	private static int VIEW_MODE_LIST = 2;
	/**
	 * Static current source; the loaders, the sync button, loadListData and doSearchMethod all
	 * branch on it.
	 */
	public static int bookshelf_type = BOOKSHELF_TYPE_ORGANIZE;

	/**
	 * Raw books gathered across pages for the current source; a page-1 load clears it and later
	 * pages append. Because it is static, it outlives a single activity instance.
	 */
	static ArrayList books = new ArrayList();
	/**
	 * The filtered and sorted subset of books that the list adapter displays; every filter method
	 * clears and rebuilds it from books.
	 */
	private static ArrayList filterbooks = new ArrayList();
	/**
	 * Sort names shown in the sort popup; they must match the strings compared in sortFilterBook
	 * and in the loaders' orderby mapping.
	 */
	static ArrayList sortItems = new ArrayList();
	/**
	 * Auto-sync flag as the string "1" or "0", mirrored from the "selfLoading" key of the
	 * "userInfo" preferences.
	 */
	public static String selfLoading = "0";

	private BookAssortAdpater adapter_assort;
	private BookShelfCatAdpater adapter_bookShelfCat;
	private BookSortAdpater adapter_sort;
	PopupWindow bookShelfCatWindow;
	//书架分类列表
	ArrayList bookShelfCats;
	ProgressBar bookshelf_loadprogress;
	private Button btnBookSelf_catlog;
	private Button btnBookSelf_edit;
	private Button btnBookSelf_edit_phone;
	private Button btnBookSelf_logout;
	private ImageButton btnBookSelf_sync;
	private Button btnClearSession;
	private Button btnDelDownLoad;
	private Button btnLoginOut;//书城返回按钮
	private ImageButton btnSearch;//书城顶部搜索按钮
	private ImageButton btnSetting;
	Button btnSortSelect;
	ArrayList cats;
	private Animation closeBookAnimation;
	private ImageView imgMask;
	private ImageView imgUpArrow;
	private ImageButton imgbtn_ic_grid;
	private ImageButton imgbtn_ic_list;
	private LinearLayout layout_toolbar24;
	private RelativeLayout layout_toolbar_bookshelf_back;//书架书城共用顶部布局
	private RelativeLayout layout_toolbar_bookshelf_cat;
	private RelativeLayout layout_toolbar_sort;
	private HCBounceListView listView_bookShelfCat;
	private HCBounceListView listView_cat;
	private ListView listView_grid;
	private GridView listView_grid1;
	private XListView listView_list;
	private HCBounceListView listView_sortItem;
	private RelativeLayout list_empty;
	LoginTask loginTask;
	/**
	 * Number of books in the last page received; set to 0 when a reply carried no items.
	 */
	int mCurrentItemCount;
	private Handler mHandler;
	private Animation openBookAnimation;
	/**
	 * username and password are filled from the userLogin reply, or from the session in
	 * deviceVerification, and LoginTask reads them in the background.
	 */
	String password;
	ProgressDialog progressDialog;
	RadioButton rBSelfLoadNo;
	RadioButton rBSelfLoadYes;
	private PopupWindow settingWindow; //下拉
	PopupWindow sortCatWindow;
	PopupWindow sortItemWindow;
	TextView sortinfo;
	TextView sortinfoCat;
	TextView textSelfLoad;
	private ImageView top_logo;
	private TextView txtTitle;
	private TextView txtloginName;
	/**
	 * Session singleton; its token holds the login state, "1" for cloud and "0" for child or
	 * offline, as set in loadUserInfo.
	 */
	UserSession user;
	String username;
	private View v_toolbar_control;
	/**
	 * Scale factors of the open-book animation, kept so startCloseBookAnimation can run the same
	 * scale in reverse.
	 */
	private float xscale;
	private float yscale;
	/**
	 * Page to request next. Each loader sends the page it was given and then increments this field
	 * before the reply arrives, so a handler answering page 1 sees 2.
	 */
	int organizeCurrentPage = 1;	//组织书架当前请求页号
	/**
	 * Upper page bound; each paged loader resets it to 1000 before checking the requested page
	 * against it.
	 */
	private int organizeMaxPage = 1;	//组织书架最大请求页号
	/**
	 * Sent as the keyword parameter and also applied locally by filterSearchKey.
	 */
	String searchKey = "";			//查询关键词
	/**
	 * Category name used by the local filters; an empty value or "所有分类" lets every book through
	 * filterCategory.
	 */
	String strCategory = "";		//图书分类
	/**
	 * Category code sent to the server; "0" stands for all categories and is sent as an empty
	 * categoryid.
	 */
	String strCategoryId = "0";	//当前图书分类ID
	/**
	 * Server order key derived from strSortName by each loader. It is kept between calls, so a
	 * sort name that a loader does not map leaves the previous key in place.
	 */
	private String orderby = "";
	/**
	 * Current sort name, one of the sortItems entries; it picks both the server orderby and the
	 * local sort in sortFilterBook.
	 */
	String strSortName = "";
	/**
	 * Set to 1 when the shelf source changes; the next filter pass re-attaches the adapter to the
	 * list and sets it back to 0.
	 */
	int isRefreshBook = 0;
	/**
	 * When false, filterBookShopBook skips its first adapter notify; the later notify still runs.
	 */
	public boolean isRefreshList = true;

	/**
	 * Binds views, hides the logo, edit buttons and title on non-pad devices, and wires clicks to
	 * this activity. It then points the shared adapter at filterbooks and shows a network dialog.
	 * The first shelf load happens only in the reply handler of loadUserInfo, called at the end.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookshelf);
		user = UserSession.getInstance();

		activity = this;

		layout_toolbar_sort = (RelativeLayout)  this.findViewById(R.id.layout_toolbar_sort);

		sortinfo = (TextView) this.findViewById(R.id.sortinfo);

		v_toolbar_control = this.findViewById(R.id.v_toolbar_control);
		layout_toolbar24 = (LinearLayout)this.findViewById(R.id.layout_toolbar24);

		btnSortSelect = (Button)this.findViewById(R.id.btnSortSelect);
		imgUpArrow = (ImageView)this.findViewById(R.id.imgUpArrow);

		listView_list = (XListView) findViewById(R.id.listview_list);
		// Pull-up loading calls onLoadMore and pull-down calls onRefresh on this activity.
		listView_list.setPullLoadEnable(true);
		listView_list.setXListViewListener(this);
		mHandler = new Handler();

		listView_grid = (ListView)this.findViewById(R.id.listview_grid);
		listView_grid1 = (GridView)this.findViewById(R.id.listview_grid1);

		top_logo = (ImageView) this.findViewById(R.id.imgtop_logo);

		bookshelf_loadprogress = (ProgressBar) this.findViewById(R.id.bookshelf_loadprogress);
		imgbtn_ic_list = (ImageButton)this.findViewById(R.id.imgbtn_ic_list);
		imgbtn_ic_grid = (ImageButton)this.findViewById(R.id.imgbtn_ic_grid);

		layout_toolbar_bookshelf_cat = (RelativeLayout) this.findViewById(R.id.layout_toolbar_bookshelf_cat);
		sortinfoCat = (TextView) this.findViewById(R.id.sortinfoCat);
		btnBookSelf_sync = (ImageButton) this.findViewById(R.id.btnBookSelf_sync);
		btnBookSelf_edit = (Button)this.findViewById(R.id.btnBookSelf_edit);
		btnBookSelf_edit_phone=(Button)this.findViewById(R.id.btnBookSelf_edit_phone);
		btnBookSelf_logout = (Button)this.findViewById(R.id.btnBookSelf_logout);
		btnBookSelf_catlog = (Button)this.findViewById(R.id.btnBookSelf_catlog);
		txtTitle = (TextView)this.findViewById(R.id.txtTitle);
		imgMask = (ImageView)this.findViewById(R.id.imgMask);

		list_empty =(RelativeLayout)this.findViewById(R.id.list_empty);
		list_empty.setVisibility(View.GONE);

		btnBookSelf_catlog.setVisibility(View.GONE);

		if(!DeviceUtils.isPad(context))
		{
			//书架顶部logo隐藏
			top_logo.setVisibility(View.GONE);
			//编辑按钮隐藏
			btnBookSelf_edit.setVisibility(View.GONE);

			btnBookSelf_edit_phone.setVisibility(View.GONE);

			//标题隐藏
			txtTitle.setVisibility(View.GONE);
		}
		else
		{
			//书架顶部logo显示
			top_logo.setVisibility(View.VISIBLE);

			btnBookSelf_edit_phone.setVisibility(View.GONE);
		}

		sortinfo.setOnClickListener(this);
		layout_toolbar_sort.setOnClickListener(this);
		btnBookSelf_logout.setOnClickListener(this);
		layout_toolbar24.setOnClickListener(this);
		btnSortSelect.setOnClickListener(this);
		imgUpArrow.setOnClickListener(this);

		if(layout_toolbar_bookshelf_cat != null)
			layout_toolbar_bookshelf_cat.setOnClickListener(this);

		v_toolbar_control.setOnClickListener(this);

		imgbtn_ic_list.setOnClickListener(this);
		imgbtn_ic_grid.setOnClickListener(this);

		btnBookSelf_sync.setOnClickListener(this);

		btnBookSelf_edit.setOnClickListener(this);

		btnBookSelf_edit_phone.setOnClickListener(this);

		btnBookSelf_catlog.setOnClickListener(this);

		// Default sort is "时间"; popSortItemWindow clears and refills this list per source each
		// time it opens.
		sortItems.add("书名");
		sortItems.add("时间");
		sortItems.add("已下载");
		strSortName="时间";
		btnSortSelect.setText(strSortName);
		books.clear();
		books = dbManager.getBooks();
		adapter_listview= new BookShelfListViewAdapter(context,this);
		// The adapter shows filterbooks and never books directly, so a book appears only after a
		// filter method copies it across.
		adapter_listview.setDataSet(filterbooks);
		listView_list.setAdapter(adapter_listview);
		// Starts on the organisation shelf; loadUserInfo may switch to the personal shelf once the
		// login state is known.
		bookshelf_type=BOOKSHELF_TYPE_ORGANIZE;

		//设置选项按钮
		btnSetting=(ImageButton) findViewById(R.id.btnSetting);
		btnSetting.setOnClickListener(this);

		adjustSelfLoading();
		adjustWifi();

		//搜索按钮
		btnSearch =(ImageButton) findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(this);

		//用户退出
		layout_toolbar_bookshelf_back =(RelativeLayout)findViewById(R.id.layout_toolbar_bookshelf_back);
		layout_toolbar_bookshelf_back.setOnClickListener(this);
		btnLoginOut =(Button)findViewById(R.id.btnLoginOut);
		btnLoginOut.setOnClickListener(this);
		// Runs last because its reply handler uses the views bound above and starts the first
		// loader.
		loadUserInfo();
	}

	//读取设置的自动同步信息
	private void adjustSelfLoading(){
		// A missing key defaults to "0", meaning auto sync is off.
		SharedPreferences sp=getSharedPreferences("userInfo",MODE_PRIVATE);
		selfLoading=sp.getString("selfLoading", "0");
	}

	//判断网络类型
	private void adjustWifi(){
		// Warns about mobile data when some network is active but Wi-Fi is not connected, and
		// reports failure when no network is active. With Wi-Fi connected it shows nothing.
		ConnectivityManager manger=(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		if(manger.getActiveNetworkInfo()!=null){
			if(!manger.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()){
				new AlertDialog.Builder(BookShelfActivity.this)
				.setTitle("网络提示")
				.setMessage("您正在使用3g网络，会产生流量费用")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setNegativeButton("确定", null)
				.show();
			}
		}else{
			new AlertDialog.Builder(BookShelfActivity.this)
			.setTitle("网络提示")
			.setMessage("您的网络连接失败")
			.setIcon(android.R.drawable.ic_dialog_info)
			.setNegativeButton("确定", null)
			.show();
		}
	}

	//清除缓存
	final void btnClearSessionFunc()
	{
		// Asks for confirmation before wiping all data held by dbManager; the negative button only
		// closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("确定要清除缓存吗?");
		builder.setTitle("温馨提示");
		builder.setPositiveButton("确定",new   DialogInterface.OnClickListener()
		{
			public   void   onClick(DialogInterface   dialog,   int   which)
			{
				dbManager.clearAllData();
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("取消",new   DialogInterface.OnClickListener(){
			public   void   onClick(DialogInterface   dialog,int   which)
			{
				  dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Removes a file, or removes a directory after recursively removing its children, so the
	 * directory is empty when its own delete runs. A path that does not exist is left alone. This
	 * overloads the framework deleteFile(String) rather than replacing it.
	 */
	public void deleteFile(File file){
		if(file.exists()){//判断文件是否存在
			if(file.isFile()){//判断是否是文件
				file.delete();//删除文件
			}else if(file.isDirectory()){//否则如果它是一个目录
				File files[] = file.listFiles();//声明目录下所有的文件 files[];
				for(int i = 0;i < files.length;i++){//遍历目录下所有的文件
					this.deleteFile(files[i]);//把每个文件用这个方法进行迭代
				}
			}
			file.delete();//删除文件夹
		}
	}

	//删除下载
	final void btnDelDownLoadFunc()
	{
		// Clears the download records first, then deletes the download directory itself with all
		// its files. A BookStateException from locating the directory is only printed, which
		// leaves the files on disk after the records are gone.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("确定要删除所有下载吗?");
		builder.setTitle("温馨提示");
		builder.setPositiveButton("确定",new   DialogInterface.OnClickListener()
		{
			public   void   onClick(DialogInterface   dialog,   int   which)
			{
				dbManager.deleteDownloadRecords();
				try {
					deleteFile(new File(ReaderHelper.getDownloadDir().getAbsolutePath() + "/"));
				} catch (BookStateException e) {
					e.printStackTrace();
				}
			}
		});
		builder.setNegativeButton("取消",new   DialogInterface.OnClickListener(){
			public   void   onClick(DialogInterface   dialog,int   which)
			{
				  dialog.dismiss();
			}
		});
		builder.create().show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns true for every key, so no key reaches default handling. A first back press (not
		// a repeat) ends the whole process through dialogOut.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			dialogOut( );
		}
		return true;
	}

	@Override
	public void onClick(View view) {
		// Every click registered in onCreate arrives here and is routed by view id.
		switch(view.getId()){
		case R.id.layout_toolbar_sort:
		case R.id.sortinfo:
		case R.id.imgDown_more:
			//自定义分类
			popSortCatWindow(view);
			break;
		case R.id.sortinfoCat:
		case R.id.layout_toolbar_bookshelf_cat:
		case R.id.imgDownCat_more:
			popbookShelfCatWindow(view);
			break;
		case R.id.btnSearch:	//搜索
			onSearchRequested();
			break;

		case R.id.layout_toolbar_bookshelf_back:	//返回
		case R.id.btnLoginOut:
			dialogOut( );
			break;
		case R.id.imgbtn_ic_list:
			setViewMode(VIEW_MODE_LIST);
			break;
		case R.id.imgbtn_ic_grid:
			setViewMode(VIEW_MODE_GRID);
			break;

		case R.id.layout_toolbar24:
		case R.id.btnSortSelect:
		case R.id.imgUpArrow:
			popSortItemWindow(view);
			break;

		case R.id.btnBookSelf_logout:	//注销并返回登录界面
			{
				// Logout blanks the user's fields in the session singleton before opening the
				// login screen and finishing this one.
				user.setUserId(0L);
				user.setUsername("");
				user.setPassword("");
				user.setEmail("");
				user.setPersonCode("");
				user.setRealName("");
				startActivity(new Intent(this, LoginActivity.class));
				finish();
				break;
			}
		case R.id.btnBookSelf_sync:	//刷新组件
			{
				// Sync reloads page 1 of the current source after checking the network; the
				// personal shelf has no pages. Type 7 reuses executeMyLibiary, which swaps in the
				// child ids.
				if (bookshelf_type == BOOKSHELF_TYPE_ORGANIZE) {	//云图书馆
					if(DeviceUtils.isNetworkAvailable(context)){
						executeOrignBook(1);
					}else{
						Toast.makeText(context, "当前网络不可用", Toast.LENGTH_SHORT).show();
					}

				}else if (bookshelf_type == BOOKSHELF_TYPE_BOOKCITY) {//云中书城
					if(DeviceUtils.isNetworkAvailable(context)){
						executeBookCity(1);
					}else{
						Toast.makeText(context, "当前网络不可用", Toast.LENGTH_SHORT).show();
					}

				}else if (bookshelf_type == BOOKSHELF_TYPE_PERSONALBOOKSHELF) {//个人书橱
					if(DeviceUtils.isNetworkAvailable(context)){
						executePersonalBook();
					}else{
						Toast.makeText(context, "当前网络不可用", Toast.LENGTH_SHORT).show();
					}
				}else if (bookshelf_type == BOOKSHELF_TYPE_RECENTLYREAD) {	//最近阅读
					if(DeviceUtils.isNetworkAvailable(context)){
						executeRecentlyRead(1);
					}else{
						Toast.makeText(context, "当前网络不可用", Toast.LENGTH_SHORT).show();
					}
				}else if (bookshelf_type == BOOKSHELF_TYPE_MYLIBIARY) {	//当前借阅
					if(DeviceUtils.isNetworkAvailable(context)){
						executeMyLibiary(1);
					}else{
						Toast.makeText(context, "当前网络不可用", Toast.LENGTH_SHORT).show();
					}
				}else if (bookshelf_type == BOOKSHELF_TYPE_HISTORYLIBIARY) {	//历史借阅
					if(DeviceUtils.isNetworkAvailable(context)){
						executeHistoryLibiary(1);
					}else{
						Toast.makeText(context, "当前网络不可用", Toast.LENGTH_SHORT).show();
					}
				}else if (bookshelf_type == BOOKSHELF_TYPE_MYORDER) {	//当前预约
					if(DeviceUtils.isNetworkAvailable(context)){
						executeMyOrder(1);
					}else{
						Toast.makeText(context, "当前网络不可用", Toast.LENGTH_SHORT).show();
					}
				}else if (bookshelf_type == BOOKSHELF_TYPE_MYCHILDLIBIARY) {	//孩子借阅
					if(DeviceUtils.isNetworkAvailable(context)){
						executeMyLibiary(1);
					}else{
						Toast.makeText(context, "当前网络不可用", Toast.LENGTH_SHORT).show();
					}
				}
				break;
			}
		case R.id.btnSetting:
		{
			popSettingWindow(view);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * 创建设置按钮点击触发的popupwindow
	 * @param view
	 */
	private void popSettingWindow(View view) {
		// The window and its listeners are built only on first use, and later calls just show it
		// again, so the login name shown is the one at first open. Pads get 400 by 500 times the
		// density; phones get the screen width by the screen height minus 120.
		float densityDPI = DeviceUtils.getDensity(context);
		if(settingWindow == null)
		{
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View settingView = layoutInflater.inflate(R.layout.setting, null);
			txtloginName=(TextView)settingView.findViewById(R.id.txtloginName);
			if(DeviceUtils.isPad(context))
			{
				settingWindow = new PopupWindow(settingView,(int)((400*densityDPI)),(int)((500*densityDPI)));
				settingWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.popwin_bg));
			}
			else
			{
				settingWindow = new PopupWindow(settingView,DeviceUtils.getScreenWidth(context),DeviceUtils.getScreenHeight(context)-120);
				settingWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.popwin_bg));
			}
			btnClearSession = (Button) settingView.findViewById(R.id.btnClearSession);
			btnClearSession.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					btnClearSessionFunc();
				}
			});
			btnDelDownLoad = (Button) settingView.findViewById(R.id.btnDelDownLoad);
			btnDelDownLoad.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					btnDelDownLoadFunc();
				}
			});
			txtloginName.setText(user.getUsername());
			textSelfLoad =(TextView)settingView.findViewById(R.id.textSelfLoad);
			rBSelfLoadYes=(RadioButton)settingView.findViewById(R.id.rBSelfLoadYes);
			rBSelfLoadNo=(RadioButton)settingView.findViewById(R.id.rBSelfLoadNo);
			// Radio state comes from the saved preference, not from the static selfLoading field.
			SharedPreferences sp=getSharedPreferences("userInfo",MODE_PRIVATE);
			String istrue=sp.getString("selfLoading", "0");
			if("1".equals(istrue)){
				rBSelfLoadYes.setChecked(true);
				rBSelfLoadNo.setChecked(false);
				textSelfLoad.setText("是");
			}else{
				rBSelfLoadYes.setChecked(false);
				rBSelfLoadNo.setChecked(true);
				textSelfLoad.setText("否");
			}
			rBSelfLoadYes.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					rBSelfLoadYes.setChecked(true);
					rBSelfLoadNo.setChecked(false);
					textSelfLoad.setText("是");
					SharedPreferences sp=getSharedPreferences("userInfo",MODE_PRIVATE);
					Editor editor=sp.edit();
					// Writes both the preference and the static field, so the choice survives
					// restarts and also takes effect at once.
					editor.putString("selfLoading", "1");
					editor.commit();
					selfLoading = "1";
				}
			});
			rBSelfLoadNo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					rBSelfLoadYes.setChecked(false);
					rBSelfLoadNo.setChecked(true);
					textSelfLoad.setText("否");
					SharedPreferences sp=getSharedPreferences("userInfo",MODE_PRIVATE);
					Editor editor=sp.edit();
					editor.putString("selfLoading", "0");
					editor.commit();
					selfLoading = "0";
				}
			});
		}

		settingWindow.setOutsideTouchable(true);
		settingWindow.setFocusable(true);
		settingWindow.update();
		settingWindow.showAsDropDown(btnSetting);
	}

	/**
	 * Rebuilds the category list and creates a new window on every call, from SessionManager's
	 * registry, which executeBookClassList refills after each load.
	 */
	private void popSortCatWindow(View view) {
		int screenWidth = DeviceUtils.getScreenWidth(this);
		int screenHeight = DeviceUtils.getScreenHeight(this);
		float densityDPI = DeviceUtils.getDensity(context);
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View sortView = layoutInflater.inflate(R.layout.book_sort, null);
		listView_cat = (HCBounceListView) sortView.findViewById(R.id.listview_cat);
		adapter_assort = new BookAssortAdpater(context);
		listView_cat.setAdapter(adapter_assort);
		listView_cat.setScrollbarFadingEnabled(true);
		cats = new ArrayList();
		long catregoryid = 0;
		//获取图书馆下图书分类
		Iterator iter = SessionManager.getRegistry().entrySet().iterator();
		// Synthetic first entry with code "0", which the loaders send as an empty categoryid.
		BookCategory sessionItem = new BookCategory();
		sessionItem.setCode("0");
		sessionItem.setName("所有分类");
		sessionItem.setTotal(catregoryid);
		cats.add(sessionItem);
		long allTotal=0;
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			BookCategory item = (BookCategory) entry.getValue();
			// Skips unnamed categories and the "已借阅" one; only the kept categories add to the
			// total.
			if(item.getName() != null&&(!item.getName().equals(""))&&(!item.getName().equals("已借阅")))
			{
				allTotal=allTotal+item.getTotal();
				cats.add(item);
			}
		}
		//"所有分类"显示全部分类的图书总数
		for(int j=0;j<cats.size();j++)
		{
			// Gives the "所有分类" row the sum of the kept totals; for example, kept totals of 12 and
			// 30 show 42.
			BookCategory item = (BookCategory)cats.get(j);
			if("0".equals(item.getCode()))
			{
				item.setTotal(allTotal);
			}
		}

		adapter_assort.setDataSet(cats);
		listView_cat.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			public void onItemClick(AdapterView<?> parent, View view, int idx,
					long id) {
				// Choosing a category drops both lists, resets paging and reruns the current
				// source from page 1 with the new category code.
				filterbooks.clear();
				books.clear();
				organizeCurrentPage = 1;
				BookCategory item = (BookCategory)cats.get(idx);
				strCategory = item.getName();
				strCategoryId = item.getCode();
				sessionManager.setCategoryName(item.getName());
				sortinfo.setText(item.getName() + " " + item.getTotal());
				doSearchMethod();
				sortCatWindow.dismiss();
			}
		});
		if(DeviceUtils.isPad(context))
		{
			// Pad width is the screen width times density times 0.3, and the drop-down below is
			// shifted left by half that width.
			sortCatWindow = new PopupWindow(sortView,(int)((screenWidth * densityDPI*0.3)),(int)(300 * densityDPI));
			sortCatWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.popwin_bg));
		}
		else
		{
			sortCatWindow = new PopupWindow(sortView,screenWidth,(int)(screenHeight * 0.45));
			sortCatWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.popwin_bg));
		}
		sortCatWindow.setOutsideTouchable(true);
		sortCatWindow.setFocusable(true);
		sortCatWindow.update();
		sortCatWindow.showAsDropDown(sortinfo,-(int)(screenWidth*densityDPI*0.3f/2),0);
	}

	/**
	 * Refills sortItems for the current source on each call: the book city offers "时间" and "热度",
	 * other shelves offer "书名", "时间" and "已下载". strSortName resets to "时间" each time, while the
	 * window itself is built only once.
	 */
	private void popSortItemWindow(View view) {
		float densityDPI = DeviceUtils.getDensity(context);
		sortItems.clear();
		if(bookshelf_type == BOOKSHELF_TYPE_BOOKCITY)
		{
			sortItems.add("时间");
			sortItems.add("热度");
			strSortName="时间";
		}else
		{
			sortItems.add("书名");
			sortItems.add("时间");
			sortItems.add("已下载");
			strSortName="时间";
		}

		if(sortItemWindow == null)
		{
			btnSortSelect.setText(strSortName);
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View sortView = layoutInflater.inflate(R.layout.book_sort, null);
			listView_sortItem = (HCBounceListView) sortView.findViewById(R.id.listview_cat);
			adapter_sort = new BookSortAdpater(context);
			adapter_sort.setDataSet(sortItems);
			listView_sortItem.setAdapter(adapter_sort);
			listView_sortItem.setScrollbarFadingEnabled(true);
			listView_sortItem.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{

				public void onItemClick(AdapterView<?> parent, View view, int idx,
						long id) {

					// The index is read from sortItems at click time, so it follows the list as it
					// was last refilled.
					strSortName = (String)sortItems.get(idx);
					btnSortSelect.setText(strSortName);
					// A new sort reloads from page 1 through doSearchMethod, replacing the paged
					// list.
					organizeCurrentPage = 1;
					doSearchMethod();
					sortItemWindow.dismiss();
				}
			});

			sortItemWindow = new PopupWindow(sortView,(int)(100*densityDPI),(int)(100* densityDPI));
			sortItemWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.popwin_bg));
		}
		sortItemWindow.setOutsideTouchable(true);
		sortItemWindow.setFocusable(true);
		sortItemWindow.update();
		sortItemWindow.showAsDropDown(btnSortSelect);
	}

	/**
	 * Built once, so the entries depend on the token and org type at first open. Each entry's
	 * offset is a shelf type constant and its path is the label.
	 */
	private void popbookShelfCatWindow(View view) {
		int screenWidth = DeviceUtils.getScreenWidth(this);
		int screenHeight = DeviceUtils.getScreenHeight(this);
		float densityDPI = DeviceUtils.getDensity(context);

		strSortName = "时间";
		btnSortSelect.setText(strSortName);
		if(bookShelfCatWindow == null)
		{
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View sortView = layoutInflater.inflate(R.layout.book_sort, null);
			listView_bookShelfCat = (HCBounceListView) sortView.findViewById(R.id.listview_cat);
			adapter_bookShelfCat = new BookShelfCatAdpater(context);
			listView_bookShelfCat.setAdapter(adapter_bookShelfCat);
			listView_bookShelfCat.setScrollbarFadingEnabled(true);
			bookShelfCats = new ArrayList();
			//"1"代表云登陆
			if("1".equals(user.getToken())){
				ResourceEntry entry1 = new ResourceEntry();
				entry1.setOffset(0);
				entry1.setPath("云图书馆");
				bookShelfCats.add(entry1);
				ResourceEntry entry2 = new ResourceEntry();
				entry2.setOffset(1);
				entry2.setPath("云中书城");
				bookShelfCats.add(entry2);
				ResourceEntry entry3 = new ResourceEntry();
				entry3.setOffset(2);
				entry3.setPath("最近阅读");
				bookShelfCats.add(entry3);
				if(user.loadOrg().getType()==1){
					ResourceEntry entry8 = new ResourceEntry();
					entry8.setOffset(3);
					entry8.setPath("当前借阅");
					bookShelfCats.add(entry8);
					ResourceEntry entry4 = new ResourceEntry();
					entry4.setOffset(4);
					entry4.setPath("历史借阅");
					bookShelfCats.add(entry4);
					ResourceEntry entry5 = new ResourceEntry();
					entry5.setOffset(5);
					entry5.setPath("当前预约");
					bookShelfCats.add(entry5);
				}
				ResourceEntry entry6 = new ResourceEntry();
				entry6.setOffset(6);
				entry6.setPath("个人书橱");
				bookShelfCats.add(entry6);
			}
			//"0"代表离线登陆
			if("0".equals(user.getToken())){
				ResourceEntry entry6 = new ResourceEntry();
				entry6.setOffset(6);
				entry6.setPath("个人书橱");
				bookShelfCats.add(entry6);
				ResourceEntry entry2 = new ResourceEntry();
				entry2.setOffset(1);
				entry2.setPath("云中书城");
				bookShelfCats.add(entry2);
				ResourceEntry entry7 = new ResourceEntry();
				entry7.setOffset(7);
				entry7.setPath("孩子借阅");
				bookShelfCats.add(entry7);
			}
			adapter_bookShelfCat.setDataSet(bookShelfCats);
			listView_bookShelfCat.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{

				public void onItemClick(AdapterView<?> parent, View view, int idx,
						long id) {

					ResourceEntry curEntry =(ResourceEntry) bookShelfCats.get(idx);
					// The offset is cast straight to the shelf type, so offsets must stay within
					// the BOOKSHELF_TYPE constants.
					bookshelf_type = (int)curEntry.getOffset();
					sortinfoCat.setText(curEntry.getPath());
					// Switching shelf clears both lists, the keyword and the category. It also
					// sets isRefreshBook so the next filter pass re-attaches the adapter.
					filterbooks.clear();
					books.clear();
					searchKey = "";
					strCategory = "所有分类";
					strCategoryId="0";
					sessionManager.setCategoryName("所有分类");
					sortinfo.setText("所有分类");
					organizeCurrentPage = 1;
					adapter_listview.notifyDataSetChanged();
					hideCategoryView(false);
					isRefreshBook = 1;
					//除云图书馆外都需要网络
					if(!DeviceUtils.isNetworkAvailable(context) && (bookshelf_type != BOOKSHELF_TYPE_ORGANIZE || user.loadOrg().getType() > 3))
						Navigator.showWirelessDialog(uiHandler);
					else
					switch (bookshelf_type)
					{
						// Without a network the wireless dialog replaces loading, except for the
						// library shelf when the org type is at most 3. Each branch loads page 1
						// and relabels the picker.
						case BOOKSHELF_TYPE_ORGANIZE:
							executeOrignBook(organizeCurrentPage);
							sortinfoCat.setText("云图书馆");
							break;
						case BOOKSHELF_TYPE_BOOKCITY:
							executeBookCity(organizeCurrentPage);
							sortinfoCat.setText("云中书城");
							break;
						case BOOKSHELF_TYPE_PERSONALBOOKSHELF:
							executePersonalBook();
							sortinfoCat.setText("个人书橱");
							break;
						case BOOKSHELF_TYPE_RECENTLYREAD:
							executeRecentlyRead(organizeCurrentPage);
							sortinfoCat.setText("最近阅读");
							break;
						case BOOKSHELF_TYPE_MYLIBIARY:
							executeMyLibiary(organizeCurrentPage);
							sortinfoCat.setText("当前借阅");
							break;
						case BOOKSHELF_TYPE_HISTORYLIBIARY:
							executeHistoryLibiary(organizeCurrentPage);
							sortinfoCat.setText("历史借阅");
							break;
						case BOOKSHELF_TYPE_MYORDER:
							executeMyOrder(organizeCurrentPage);
							sortinfoCat.setText("当前预约");
							break;
						case BOOKSHELF_TYPE_MYCHILDLIBIARY:
							executeMyLibiary(organizeCurrentPage);
							sortinfoCat.setText("孩子借阅");
							break;
					}
					// Download tasks started for the previous shelf are stopped after the new load
					// is issued.
					adapter_listview.stopAllDownloadTask();
					bookShelfCatWindow.dismiss();
				}
			});
			if(DeviceUtils.isPad(context))
			{
				bookShelfCatWindow = new PopupWindow(sortView,(int)((screenWidth * densityDPI*0.3)),(int)(300 * densityDPI));
				bookShelfCatWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.popwin_bg));
			}
			else
			{
				bookShelfCatWindow = new PopupWindow(sortView,screenWidth,(int)(screenHeight * 0.5));
				bookShelfCatWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.popwin_bg));
			}
		}
		bookShelfCatWindow.setOutsideTouchable(true);
		bookShelfCatWindow.setFocusable(true);
		bookShelfCatWindow.update();
		bookShelfCatWindow.showAsDropDown(sortinfoCat,-(int)(screenWidth*densityDPI*0.3f/2),0);
	}

	/**
	 * Turns a sync reply into a BookshelfResponse. The code comes from resultStatus via
	 * StringUtils.toInteger, and the message is read only when the status is "1". Books come from
	 * BookArray and categories from BookClassArray; a missing array yields an empty list. On a
	 * JSONException neither list is assigned, and code and message are set only if the failure
	 * came after them.
	 */
	public static BookshelfResponse parse(String content) {

		BookshelfResponse response = new BookshelfResponse();

		try {
			JSONObject jo = new JSONObject(content);
			String resultStatus = jo.optString("resultStatus");
			String msg="";
			if("1".equals(resultStatus)){
				msg = jo.optString("msg");
			}
			response.code =  StringUtils.toInteger(resultStatus, 1);
			response.message = msg;

			ArrayList book_lists = new ArrayList();

			//book
			JSONArray book_list = jo.optJSONArray("BookArray");
			if(book_list!=null)
			{
				for (int j = 0; j < book_list.length(); j++) {
					//实例化一个实体
					JSONObject book = book_list.optJSONObject(j);
					Book book_item = new Book();

					book_item.setProgress(0);
					//书籍作者
					book_item.setAuthor(book.optString("author"));

					//书籍名称
					book_item.setBookName(book.optString("title"));

					//书籍Id
					book_item.setBookId(book.optLong("bookid"));
					// JSON fields land in Book setters with other names; here the current user id
					// is stored in lastOpenTime.
					book_item.setLastOpenTime(UserSession.getInstance().getUserId());

					// last_read_page goes into status, and pagecount goes into downloadCount.
					book_item.setStatus(book.optInt("last_read_page"));

					book_item.setDownloadCount(book.optInt("pagecount"));

					book_item.setAuthorIntroduction(book.optString("publisher"));

					// The read time is kept in publisherName, which parseReadTime parses with the
					// pattern yyyy-MM-dd HH:mm:ss for sorting.
					book_item.setPublisherName(book.optString("last_read_time"));

					//书籍分类
					book_item.setCategoryName(book.optString("book_category_name"));

					// An empty copies or ableCopies value becomes 0. Non-numeric text throws
					// NumberFormatException, which the JSONException handler does not catch.
					int filesize=book.optString("copies").equals("")?0:Integer.parseInt(book.optString("copies"));
					book_item.setFileSize(filesize);
					book_item.setWordCount(book.optString("ableCopies").equals("")?0:Integer.parseInt(book.optString("ableCopies")));

					//创建时间
					book_item.setCoverPath(book.optString("create_datetime"));

					String strBorrowingFalg = book.optString("borrowingFalg");
					//是否已借阅
					book_item.setPageCount(0);
					if("true".equals(strBorrowingFalg))
					{
						book_item.setPageCount(1);
					}
					//借阅到期时间
					book_item.setSourceUrl(book.optString("endTime"));
					book_item.setElectronPrice(book.optString("ebookNowPrice"));
					book_lists.add(book_item);
				}
			}

			ArrayList book_class = new ArrayList();
			JSONArray class_list = jo.optJSONArray("BookClassArray");
			if(class_list!=null)
			{
				for (int i = 0; i < class_list.length(); i++) {
					JSONObject book_class_list  = class_list.getJSONObject(i);
					BookCategory category  = new BookCategory();
					category.setCode(book_class_list.optString("code"));
					category.setName(book_class_list.optString("name"));
					category.setTotal(book_class_list.optLong("bookNum"));
					book_class.add(category);
				}
			}
			response.items = book_lists;
			response.entries = book_class;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * Loads the whole personal shelf in one request with no page parameter and leaves
	 * organizeCurrentPage unchanged. Online it posts bookUpdateByUser; offline it rebuilds the
	 * shelf from dbManager and imports local files without a server call.
	 */
	public void executePersonalBook()
	{
		sortinfoCat.setText("个人书橱");
		bookshelf_loadprogress.setVisibility(View.GONE);
		bookshelf_loadprogress.setVisibility(View.VISIBLE);
		BookshelfResponse response = new BookshelfResponse();
		response.bookshelf = new BookXmlParser();
		BookOrderApi bookApi = new BookOrderApi();

		try {
			books.clear();

			// Both "时间" and "已下载" map to last_read_time; the "已下载" order is applied locally
			// afterwards.
			if("时间".equals(strSortName))
			{
				orderby = "last_read_time";
			}else if("书名".equals(strSortName))
			{
				orderby = "book_name";
			}else if("已下载".equals(strSortName))
			{
				orderby = "last_read_time";
			}
			if(DeviceUtils.isNetworkAvailable(context)){
				String serverUrl = ApiUrls.getUrl(ApiAction.SyncApp);
				// Without device info no request is sent.
				if (SessionManager.getInstance().getDeviceInfo() != null) {
					RequestParams params = new RequestParams();
					params.put("dispatch", "bookUpdateByUser");
					params.put("userid", String.valueOf(user.getUserId())+"");

					if(!"0".equals(strCategoryId))
						params.put("categoryid", strCategoryId);
					else
						params.put("categoryid", "");

					params.put("orderby",orderby);
					params.put("keyword",searchKey);
					HttpHelper.post(serverUrl,
						params,
						new AsyncHttpResponseHandler() {

							@Override
							public void onSuccess(String strXml) {
								bookshelf_loadprogress.setVisibility(View.INVISIBLE);
								BookshelfResponse response = parse(strXml);
								// StringUtils.isNotEmpty on the list decides whether to append; an
								// empty page sets the count to 0 but still refilters.
								if(StringUtils.isNotEmpty(response.items)) {
									books.addAll(response.items);
									mCurrentItemCount = response.items.size();
								} else {
									mCurrentItemCount = 0;
								}
								// Filtering runs before syncLocationData stores the items and
								// imports local packages.
								filterBookShopBook();
								if(response.code == 0)
									response.message = "同步个人书橱成功";
								DeviceUtils.showToastCentered(context, response.message);
								try {
									// Replaces the stored shelf with the server items and imports
									// local packages; failures are printed, and the category load
									// still follows.
									syncLocationData(response);
								} catch (Exception e) {
									e.printStackTrace();
								}
								executeBookClassList("0");
							}

							@Override
							public void onFailure(Throwable error, String content) {
								bookshelf_loadprogress.setVisibility(View.INVISIBLE);
								DeviceUtils.showToastCentered(context, "同步失败,未同步个人书橱");
							}
						}
					);
				}
			}else{
				// Offline path: the stored books pass through syncLocationData, which clears and
				// re-saves them, before books is refilled from dbManager.
				response.items = dbManager.getBooks();
				response.code = -1;
				response.message = "网络连接不可用,未同步个人书橱";
				syncLocationData(response);
				books.addAll(dbManager.getBooks());
				bookshelf_loadprogress.setVisibility(View.INVISIBLE);
				filterBookShopBook();
			}

		} catch (Exception e) {
			e.getMessage();

			response.code = -1;
			response.message = e.getMessage();
		}
	}

	//把本地导入的图书同步到数据库
	final void syncLocationData(BookshelfResponse response) throws IOException, ParserConfigurationException, SAXException,
			XmlPullParserException, BookStateException
	{
		// The database shelf is replaced wholesale by response.items before local files are
		// considered. Then a books.xml on the card is imported directly into LocalBookManager;
		// books.zip is tried only when that file is absent.
		new BookOrderApi();
		dbManager.clearBooks();
		dbManager.saveBooks(response.items);
		if(new File(ReaderHelper.getSDCARDDirectory() + "//books.xml").exists())
		{
			ArrayList list = BookOrderApi.parseOrderList(new ByteArrayInputStream(
					FileUtils.readFileBytes(ReaderHelper.getSDCARDDirectory() + "//books.xml")));
			for(int j = 0; j < list.size(); j++)
				LocalBookManager.getInstance().addBook((Book) list.get(j));
		}
		else
		{
			String zipPath = ReaderHelper.getSDCARDDirectory() + "//books.zip";
			File zipFile = new File(zipPath);
			if(zipFile.exists())
			{
				// The zip is unpacked to tblocalbook, and its books.xml is read for device_id and
				// user_id; a non-numeric user_id throws NumberFormatException out of this method.
				FileUtils.unzip(ReaderHelper.getSDCARDDirectory() + "//tblocalbook", zipFile);
				Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(new ByteArrayInputStream(FileUtils.readFileBytes(ReaderHelper.getSDCARDDirectory()
						+ "//tblocalbook//books.xml")));
				String deviceId = XmlBuilder.getTextAt(document, "device_id", 0);
				long userId = Long.parseLong(XmlBuilder.getTextAt(document, "user_id", 0));
				CacheItem deviceInfo = SessionManager.getInstance().getDeviceInfo();
				String currentDeviceId = deviceInfo != null ? deviceInfo.getKey() : "";
				long currentUserId = user.getUserId();
				//只导入本设备本用户的图书
				if(deviceId.equals(currentDeviceId) && userId == currentUserId)
				{
					// Books are imported only when both ids equal the current device key and user
					// id; without device info the current key is an empty string.
					ArrayList list = BookOrderApi.parseOrderList(new ByteArrayInputStream(
							FileUtils.readFileBytes(ReaderHelper.getSDCARDDirectory() + "//tblocalbook//books.xml")));
					File localDir = new File(ReaderHelper.getSDCARDDirectory() + "//tblocalbook");
					if(localDir.isDirectory())
					{
						String bookDir = ReaderHelper.getDownloadDir().getPath();
						File[] files = localDir.listFiles();
						for(int j = 0; j < files.length; j++)
						{
							if(!files[j].getName().endsWith(".xml"))
							{
								// Each non-xml file is copied into the download dir as
								// userId.name.tbfm; for example, user 42 and file a.epub give
								// 42.a.epub.tbfm.
								FileUtils.copyFile(ReaderHelper.getSDCARDDirectory() + "//tblocalbook//" + files[j].getName(),
										bookDir, userId + "." + files[j].getName() + ".tbfm");
							}
						}
					}
					for(int j = 0; j < list.size(); j++)
					{
						Book book = (Book) list.get(j);
						// Imported books get progress 2 and the current time as their read time,
						// so they sort first under "时间". A failed saveBookInfo is printed and the
						// book is still registered.
						book.setProgress(2);
						book.setPublisherName(DateUtils.format(DateUtils.dateTimePattern, new Date()));
						try {
							BookOrderApi.saveBookInfo(book);
						} catch (Exception e) {
							e.printStackTrace();
						}
						LocalBookManager.getInstance().addBook(book);
					}
				}
				// The manifest copy and the removal of tblocalbook run whether or not the ids
				// matched; books.zip itself stays.
				FileUtils.copyFile(ReaderHelper.getSDCARDDirectory() + "//tblocalbook//books.xml",
						ReaderHelper.getDownloadDir().getPath(), "books.xml");
				FileUtils.deleteDirectory(ReaderHelper.getSDCARDDirectory() + "//tblocalbook");
			}
		}
	}

	public void refreshView()
	{
		// Re-runs the personal shelf filter on the current books without reloading.
		filterPersonalBook();
	}

	/**
	 * Sorts filterbooks in place by strSortName and notifies the adapter. Any exception inside a
	 * sort is swallowed, leaving the list as the sort left it. Other names, such as "热度", keep the
	 * order of books.
	 */
	private void sortFilterBook(){
		if(strSortName.equals("时间")){
			try{
				Collections.sort(filterbooks,new Comparator(){

					public int compare(Object obj1,Object obj2) {
						Book book1 = (Book) obj1;
						Book book2 = (Book) obj2;
						// Newest read time comes first, since book2 is compared against book1.
						return parseReadTime(book2).compareTo(parseReadTime(book1));
					}
				});}catch(Exception e){}
		}
		if(strSortName.equals("书名")){
			try{
			Collections.sort(filterbooks,new Comparator(){
				// Uses a Chinese-locale collator on lowercased titles; it is created once per
				// sort, not once per comparison.
				RuleBasedCollator collator = (RuleBasedCollator)Collator.getInstance(Locale.CHINA);

				public int compare(Object obj1,Object obj2){
					String bookName1=((Book) obj1).getBookName();
					String bookName2=((Book) obj2).getBookName();
					return collator.compare(bookName1.toLowerCase(), bookName2.toLowerCase());
				}

			});
			}catch(Exception e){
			}
		}
		if(strSortName.equals("已下载")){
			try{
			Collections.sort(filterbooks,new Comparator(){

				public int compare(Object obj1,Object obj2){
					Book book1 = (Book) obj1;
					Book book2 = (Book) obj2;
					try {
						//已下载的图书在前
						boolean downloaded1 = new File(ReaderHelper.getDownloadDir(), Book.buildTbfmFileName(book1.getBookId())).exists();
						boolean downloaded2 = new File(ReaderHelper.getDownloadDir(), Book.buildTbfmFileName(book2.getBookId())).exists();
						if(downloaded1 && !downloaded2)
							return -1;
						if(!downloaded1 && downloaded2)
							return 1;
					} catch (BookStateException e) {
						e.printStackTrace();
					}
					return parseReadTime(book2).compareTo(parseReadTime(book1));
				}

			});}catch(Exception e){
			}
		}
		adapter_listview.notifyDataSetChanged();
	}

	//最后阅读时间（publisherName），为空时按1900年排在最后
	private static Date parseReadTime(Book book) {
		// Writes the placeholder into the book itself, so an empty read time stays 1900-01-01
		// 00:00:00 afterwards and sorts last under "时间".
		if(book.getPublisherName() == null || book.getPublisherName().equals(""))
			book.setPublisherName("1900-01-01 00:00:00");
		return DateUtils.parse("yyyy-MM-dd HH:mm:ss", book.getPublisherName());
	}

	/**
	 * Rebuilds filterbooks from books. When a category or keyword is active, a book passes only if
	 * both filterSearchKey and filterCategory accept it; otherwise all books are copied.
	 */
	public void filterDownLoad()
	{
		if(isRefreshBook==1)
		{
			listView_list.setAdapter(adapter_listview);
		}
		if(filterbooks!=null){
			filterbooks.clear();
		}
		// A category of "所有" or "已借阅" alone does not trigger per-book filtering. "所有分类" does, but
		// filterCategory then accepts every book, so only the keyword narrows the list.
		if((strCategory != null&&!strCategory.trim().equals("")&&!strCategory.trim().equals("所有")&&!strCategory.trim().equals("已借阅"))||
			  (searchKey != null&&!searchKey.trim().equals("")))
		{
			for (Book item : (ArrayList<Book>)books) {
				if(filterSearchKey(item)&&filterCategory(item))
					filterbooks.add(item);
			}
		}else{
			filterbooks.addAll(books);
		}
		// On later pages no local sort runs, so filterbooks keeps the order of books.
		if(organizeCurrentPage == 1)
		{
			adapter_listview.notifyDataSetChanged();

			sortFilterBook();
		}else{
			adapter_listview.notifyDataSetChanged();
		}
		sortByDownLoad();
		adapter_listview.notifyDataSetChanged();
		isRefreshBook=0;
	}

	public void sortByDownLoad()
	{
	}

	/**
	 * Shows the organisation books stored in dbManager through the same filter path, without a
	 * network call.
	 */
	public void executeDownload()
	{
		books = dbManager.getOrgBooks();
		filterDownLoad();
	}

	/**
	 * Fetches one page of the library shelf; a page-1 request clears books first. The request
	 * carries dispatch, user, page, category, order and keyword.
	 */
	final void executeOrignBook(int organizeCurrentPage)
	{
		this.organizeCurrentPage = organizeCurrentPage;
		organizeMaxPage = 1000;

		bookshelf_loadprogress.setVisibility(View.GONE);
		bookshelf_loadprogress.setVisibility(View.VISIBLE);
		if(this.organizeCurrentPage == 1)
		{
			books.clear();
		}

		if(this.organizeCurrentPage <= organizeMaxPage)
		{
			try
			{
				if(DeviceUtils.isNetworkAvailable(context))
				{
					if("时间".equals(strSortName))
					{
						orderby = "last_read_time";
					}else if("书名".equals(strSortName))
					{
						orderby = "book_name";
					}else if("已下载".equals(strSortName))
					{
						orderby = "last_read_time";
					}

					String strUrl = ApiUrls.getUrl(ApiAction.SyncApp);
					if (SessionManager.getInstance().getDeviceInfo() != null) {
						RequestParams params = new RequestParams();
						// Org type 1 uses the bookUpdateByOrgBak dispatch; any other type uses
						// bookUpdateByOrg.
						if(user.loadOrg().getType()==1){
							params.put("dispatch", "bookUpdateByOrgBak");
						}else
							params.put("dispatch", "bookUpdateByOrg");
						params.put("userid",String.valueOf(user.getUserId())+"");
						params.put("page", String.valueOf(organizeCurrentPage));
						if(!"0".equals(strCategoryId))
							params.put("categoryid", strCategoryId);
						else
							params.put("categoryid", "");
						params.put("orderby",orderby);
						params.put("keyword",searchKey);

						// The handler runs later, while the page increment below always happens
						// first, so handlers see the next page number.
						HttpHelper.post(strUrl, params, new AsyncHttpResponseHandler() {

							@Override
							public void onSuccess(String strXml) {
								bookshelf_loadprogress.setVisibility(View.INVISIBLE);
								BookshelfResponse response = parse(strXml);
								if(StringUtils.isNotEmpty(response.items)) {
									books.addAll(response.items);
									mCurrentItemCount = response.items.size();
								} else {
									mCurrentItemCount = 0;
								}
								// Appends, then refilters all pages so far; filterOrganizeBook
								// sorts on every page.
								filterOrganizeBook();
								if(response.code == 0)
									response.message = "同步云图书馆成功";
								DeviceUtils.showToastCentered(context, response.message);
								// Each loader passes its own channel to executeBookClassList; this
								// one sends "2".
								executeBookClassList("2");
							}

							@Override
							public void onFailure(Throwable error, String content) {
								bookshelf_loadprogress.setVisibility(View.INVISIBLE);
								DeviceUtils.showToastCentered(context, "同步失败,未同步云图书馆");
							}
						});
					}

				}else{
					DeviceUtils.showToastCentered(context, "网络连接不可用,未同步云图书馆");
				}
			}
			catch(Exception e)
			{
				e.getMessage();
			}
			//设置页号，循环获取数据
			this.organizeCurrentPage++;
		}
		else
		{
			// Reached only when the requested page is above 1000.
			DeviceUtils.showToastCentered(context, "已达到最大页");
		}
	}

	/**
	 * Accepts every book when no category or "所有分类" is set. "本地文件" accepts books with version 2;
	 * otherwise the book's category name must equal the category, ignoring case.
	 */
	private boolean filterCategory(Book book) {
		return ((this.strCategory==null) || this.strCategory.trim().equals("") || this.strCategory.equals("所有分类")  ||
				(this.strCategory.equals("本地文件")?book.getVersion()==2:this.strCategory.equalsIgnoreCase(book.getCategoryName())));
	}

	//按书名、书名拼音或分类匹配查询关键词
	private boolean filterSearchKey(Book book) {
		// An empty keyword accepts everything. Otherwise the keyword is quoted so regex symbols
		// stay literal, then matched case-insensitively in the title, the PinyinUtils form of the
		// title, and finally the category name; for example, "c++" matches "C++ Primer".
		boolean flag = true;
		if((this.searchKey==null) || this.searchKey.trim().equals(""))
			return flag;
		flag = false;
		Pattern p = Pattern.compile("(?i).*"+Pattern.quote(this.searchKey)+".*");
		if(p.matcher(book.getBookName()).find())
		{
			flag = true;
		}
		if(p.matcher(PinyinUtils.toPinyin(book.getBookName())).find())
		{
			flag = true;
		}
		if(!flag && p.matcher(book.getCategoryName()==null?"":book.getCategoryName()).find())
		{
			flag = true;
		}
		return flag;
	}

	/**
	 * Looks the bar up again instead of using the field; true hides it and false shows it.
	 */
	final void hideCategoryView(boolean hide)
	{
		layout_toolbar_sort = (RelativeLayout) findViewById(R.id.layout_toolbar_sort);
		if(hide)
		{
			layout_toolbar_sort.setVisibility(View.GONE);
		}else
		{
			layout_toolbar_sort.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Uses the same paging as executeOrignBook but posts bookShopUpdateByOrg and maps "时间" to new
	 * and "热度" to hot; any other name keeps the previous orderby.
	 */
	final void executeBookCity(int organizeCurrentPage)
	{
		this.organizeCurrentPage = organizeCurrentPage;
		organizeMaxPage = 1000;

		bookshelf_loadprogress.setVisibility(View.GONE);
		bookshelf_loadprogress.setVisibility(View.VISIBLE);

		if(this.organizeCurrentPage == 1)
		{
			books.clear();
		}

		if(this.organizeCurrentPage <= organizeMaxPage)
		{
			try
			{
				if(DeviceUtils.isNetworkAvailable(context))
				{
					if("时间".equals(strSortName))
					{
						orderby = "new";
					}else if("热度".equals(strSortName))
					{
						orderby = "hot";
					}

					String strUrl = ApiUrls.getUrl(ApiAction.SyncApp);
					if (SessionManager.getInstance().getDeviceInfo() != null) {
						RequestParams params = new RequestParams();
						params.put("dispatch", "bookShopUpdateByOrg");
						params.put("userid", String.valueOf(user.getUserId())+"");
						params.put("page", String.valueOf(organizeCurrentPage));
						if(!"0".equals(strCategoryId))
							params.put("categoryid", strCategoryId);
						else
							params.put("categoryid", "");
						params.put("orderby",orderby);
						params.put("keyword",searchKey);
						HttpHelper.post(strUrl, params, new AsyncHttpResponseHandler() {

							@Override
							public void onSuccess(String strXml) {
								bookshelf_loadprogress.setVisibility(View.INVISIBLE);
								BookshelfResponse response = parse(strXml);
								if(StringUtils.isNotEmpty(response.items)) {
									books.addAll(response.items);
									mCurrentItemCount = response.items.size();
								} else {
									mCurrentItemCount = 0;
								}
								filterBookCity();
								if(response.code == 0)
									response.message = "同步云中书城成功";
								DeviceUtils.showToastCentered(context, response.message);
								// The book city sends channel "3".
								executeBookClassList("3");
							}

							@Override
							public void onFailure(Throwable error, String content) {
								bookshelf_loadprogress.setVisibility(View.INVISIBLE);
								DeviceUtils.showToastCentered(context, "同步失败,未同步云中书城");
							}
						});
					}

				}else{
					DeviceUtils.showToastCentered(context, "网络连接不可用,未同步云图书馆云中书城");
				}
			}
			catch(Exception e)
			{
				e.getMessage();
			}
			//设置页号，循环获取数据
			this.organizeCurrentPage++;
		}
		else
		{
			DeviceUtils.showToastCentered(context, "已达到最大页");
		}
	}

	/**
	 * Reloads the category registry for a channel. On success the registry is cleared, every
	 * returned category is registered and the counts are summed. The sort label shows "所有分类 " plus
	 * that sum only while the category id is "0", and shows "所有分类 0" when no categories came back.
	 */
	final void executeBookClassList(String channel)
	{
		String strUrl = ApiUrls.getUrl(ApiAction.SyncApp);
		if (SessionManager.getInstance().getDeviceInfo() != null) {
			RequestParams params = new RequestParams();
			params.put("dispatch", "getBookClassList");
			params.put("channel", channel);
			params.put("userid", String.valueOf(user.getUserId())+"");
			// libId comes from the org saved in the session.
			params.put("libId", user.loadOrg().getId()+"");
			//孩子借阅
			if("0".equals(user.getToken())&&bookshelf_type == BOOKSHELF_TYPE_MYCHILDLIBIARY)
			{
				// A child login replaces both values with the child user id and org id that
				// loadUserInfo stored in lastLoginTime and lastSyncTime.
				params.put("userid", String.valueOf(user.getLastLoginTime())+"");
				params.put("libId", user.getLastSyncTime()+"");
			}
			HttpHelper.post(strUrl, params, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(String content) {
					// The registry is cleared before parsing, so a reply with no categories leaves
					// it empty.
					SessionManager.clearRegistry();
					BookshelfResponse response = parse(content);
					if(StringUtils.isNotEmpty(response.entries))
					{
						long count = 0L;
						for(int j = 0; j < response.entries.size(); j++)
						{
							BookCategory category = (BookCategory)response.entries.get(j);
							SessionManager.register(category);
							count += category.getTotal();
						}
						if("0".equals(strCategoryId))
							sortinfo.setText("所有分类 " + count);
					}else{
						sortinfo.setText("所有分类 0");
					}
					bookshelf_loadprogress.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onFailure(Throwable error, String content) {
					bookshelf_loadprogress.setVisibility(View.INVISIBLE);
					DeviceUtils.showToastCentered(context, "加载图书分类失败");
				}
			});
		}
	}

	/**
	 * Verifies the device with AccountApi.login, using the username and password fields, which
	 * must be set before execute. A progress dialog opens before the call and closes after it.
	 */
	public class LoginTask extends AsyncTask<String,Void,LoginResult> {

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(BookShelfActivity.this, "请稍等", "正在登陆");
		}

		@Override
		protected LoginResult doInBackground(String... params) {
			LoginResult result;
			try {
				// Any exception is turned into a result with code -1 and its message, which
				// onPostExecute shows.
				result = AccountApi.login(username, password);
			} catch (Exception e) {
				result = new LoginResult();
				result.code = -1;
				result.message = e.getMessage();
			}
			return result;
		}

		@Override
		protected void onPostExecute(LoginResult result) {
			if(progressDialog != null)
				progressDialog.dismiss();
			if(result == null) {
				DeviceUtils.showToastCentered(context, "客户端异常");
				return;
			}
			if(result.code == -1) {
				DeviceUtils.showToastCentered(context, result.message);
				return;
			}
			// Any of the three register outcomes stores the keys, profile and org in the session
			// and keeps the shelf open.
			if(result.code == ResultCode.INFO_NEWDEVICE_REGISTER_SUCCESS.getCode()
					|| result.code == ResultCode.INFO_DEVICE_ALREADY_REGISTER.getCode()
					|| result.code == ResultCode.INFO_OLDDEVICE_REGISTER_SUCCESS.getCode()) {
				user.setSecretKey(result.key);
				user.setCookieId(result.cookieId);
				user.setMd5UserId(result.md5UserId);
				user.setEmail(result.nickname);
				user.setAvatar(result.phoneUrl);
				OrgInfo org = new OrgInfo();
				org.setId(result.orgLibId);
				org.setType(result.orgLibMode);
				user.saveOrg(org);
				return;
			}
			DeviceUtils.showToastCentered(context, result.message);
			//设备数已满，注销设备后重新登录
			if(result.code == ResultCode.INFO_VALID_DEVICE_LIST.getCode()) {
				Intent intent = new Intent(BookShelfActivity.this, DeviceOutActivity.class);
				intent.putExtra("deviceListStr", DeviceJson.toJson(result.devices));
				intent.putExtra("username", username);
				intent.putExtra("password", password);
				startActivity(intent);
				return;
			}
			// Upgrade-required and device-limit codes stop after the toast; every other code ends
			// the process.
			if(result.code == ResultCode.INFO_UPGRADE_MUST.getCode()
					|| result.code == ResultCode.ERROR_DEVICE_EXCEED_LIMIT.getCode())
				return;
			dialogOut();
		}

	}

	/**
	 * Finishes the activity and then kills the whole process, so no other activity of the app
	 * survives.
	 */
	protected void dialogOut()
	{
		finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * 加载我的借阅列表
	 */
	final void executeMyLibiary(int organizeCurrentPage)
	{
		// Loads current borrowing via getBorrowing and sends channel "4". In child mode (token "0"
		// and type 7), libId and userId are overwritten with the child values stored by
		// loadUserInfo.
		this.organizeCurrentPage = organizeCurrentPage;
		organizeMaxPage = 1000;

		bookshelf_loadprogress.setVisibility(View.GONE);
		bookshelf_loadprogress.setVisibility(View.VISIBLE);

		if(this.organizeCurrentPage == 1)
		{
			books.clear();
		}

		if(this.organizeCurrentPage <= organizeMaxPage)
		{
			try
			{
				if(DeviceUtils.isNetworkAvailable(context))
				{
					if("时间".equals(strSortName))
					{
						orderby = "last_read_time";
					}else if("书名".equals(strSortName))
					{
						orderby = "book_name";
					}else if("已下载".equals(strSortName))
					{
						orderby = "last_read_time";
					}
					String strUrl = ApiUrls.getUrl(ApiAction.SyncApp);
					if (SessionManager.getInstance().getDeviceInfo() != null) {
						RequestParams params = new RequestParams();
						params.put("dispatch", "getBorrowing");
						params.put("libId", user.loadOrg().getId()+"");
						params.put("userId", String.valueOf(user.getUserId())+"");
						//孩子借阅
						if("0".equals(user.getToken())&&bookshelf_type == BOOKSHELF_TYPE_MYCHILDLIBIARY)
						{
							params.put("libId", user.getLastSyncTime()+"");
							params.put("userId", String.valueOf(user.getLastLoginTime())+"");
						}
						params.put("page", String.valueOf(organizeCurrentPage));
						if(!"0".equals(strCategoryId))
							params.put("categoryid", strCategoryId);
						else
							params.put("categoryid", "");
						params.put("orderby",orderby);
						params.put("keyword",searchKey);

						HttpHelper.post(strUrl, params, new AsyncHttpResponseHandler() {

							@Override
							public void onSuccess(String strXml) {
								bookshelf_loadprogress.setVisibility(View.INVISIBLE);
								BookshelfResponse response = parse(strXml);
								if(StringUtils.isNotEmpty(response.items)) {
									books.addAll(response.items);
									mCurrentItemCount = response.items.size();
								} else {
									mCurrentItemCount = 0;
								}
								filterMyLibiary();
								// Nested if: the message is replaced only when the code is 0, and
								// then picks the child or own label.
								if(response.code == 0)
									if("0".equals(user.getToken())&&bookshelf_type == BOOKSHELF_TYPE_MYCHILDLIBIARY)
										response.message = "同步孩子借阅成功";
									else
										response.message = "同步当前借阅成功";
								DeviceUtils.showToastCentered(context, response.message);
								executeBookClassList("4");
							}

							@Override
							public void onFailure(Throwable error, String content) {
								bookshelf_loadprogress.setVisibility(View.INVISIBLE);
								if("0".equals(user.getToken())&&bookshelf_type == BOOKSHELF_TYPE_MYCHILDLIBIARY)
									DeviceUtils.showToastCentered(context, "网络连接不可用,未同步孩子借阅");
								else
									DeviceUtils.showToastCentered(context, "网络连接不可用,未同步当前借阅");
							}
						});
					}

				}else if("0".equals(user.getToken())&&bookshelf_type == BOOKSHELF_TYPE_MYCHILDLIBIARY)
				{
					DeviceUtils.showToastCentered(context, "网络连接不可用,未同步孩子借阅");
				}else{
					DeviceUtils.showToastCentered(context, "网络连接不可用,未同步当前借阅");
				}
			}
			catch(Exception e)
			{
				e.getMessage();
			}
			//设置页号，循环获取数据
			this.organizeCurrentPage++;
		}
		else
		{
			DeviceUtils.showToastCentered(context, "已达到最大页");
		}
	}

	/**
	 * 加载最近阅读
	 */
	final void executeRecentlyRead(int organizeCurrentPage)
	{
		// Loads recent reading via getLatestReaded, refilters with filterRecentlyRead, and sends
		// channel "5".
		this.organizeCurrentPage = organizeCurrentPage;
		organizeMaxPage = 1000;

		bookshelf_loadprogress.setVisibility(View.GONE);
		bookshelf_loadprogress.setVisibility(View.VISIBLE);

		if(this.organizeCurrentPage == 1)
		{
			books.clear();
		}

		if(this.organizeCurrentPage <= organizeMaxPage)
		{
			try
			{
				if(DeviceUtils.isNetworkAvailable(context))
				{
					if("时间".equals(strSortName))
					{
						orderby = "last_read_time";
					}else if("书名".equals(strSortName))
					{
						orderby = "book_name";
					}else if("已下载".equals(strSortName))
					{
						orderby = "last_read_time";
					}
					String strUrl = ApiUrls.getUrl(ApiAction.SyncApp);
					if (SessionManager.getInstance().getDeviceInfo() != null) {
						RequestParams params = new RequestParams();
						params.put("dispatch", "getLatestReaded");
						params.put("libId", user.loadOrg().getId()+"");
						params.put("userId", String.valueOf(user.getUserId())+"");
						params.put("page", String.valueOf(organizeCurrentPage));
						if(!"0".equals(strCategoryId))
							params.put("categoryid", strCategoryId);
						else
							params.put("categoryid", "");
						params.put("orderby",orderby);
						params.put("keyword",searchKey);

						HttpHelper.post(strUrl, params, new AsyncHttpResponseHandler() {

							@Override
							public void onSuccess(String strXml) {
								bookshelf_loadprogress.setVisibility(View.INVISIBLE);
								BookshelfResponse response = parse(strXml);
								if(StringUtils.isNotEmpty(response.items)) {
									books.addAll(response.items);
									mCurrentItemCount = response.items.size();
								} else {
									mCurrentItemCount = 0;
								}
								filterRecentlyRead();
								if(response.code == 0)
									response.message = "同步最近阅读成功";
								DeviceUtils.showToastCentered(context, response.message);
								executeBookClassList("5");
							}

							@Override
							public void onFailure(Throwable error, String content) {
								bookshelf_loadprogress.setVisibility(View.INVISIBLE);
								DeviceUtils.showToastCentered(context, "网络访问出现异常,未同步最近阅读");
							}
						});
					}
				}else{
					DeviceUtils.showToastCentered(context, "网络连接不可用,未同步最近阅读");
				}
			}
			catch(Exception e)
			{
				e.getMessage();
			}
			//设置页号，循环获取数据
			this.organizeCurrentPage++;
		}
		else
		{
			DeviceUtils.showToastCentered(context, "已达到最大页");
		}
	}

	/**
	 * 加载我的预约
	 */
	final void executeMyOrder(int organizeCurrentPage)
	{
		// Loads reservations via getOrdering; it shares filterMyLibiary with the borrowing shelves
		// and sends channel "6".
		this.organizeCurrentPage = organizeCurrentPage;
		organizeMaxPage = 1000;

		bookshelf_loadprogress.setVisibility(View.GONE);
		bookshelf_loadprogress.setVisibility(View.VISIBLE);

		if(this.organizeCurrentPage == 1)
		{
			books.clear();
		}

		if(this.organizeCurrentPage <= organizeMaxPage)
		{
			try
			{
				if(DeviceUtils.isNetworkAvailable(context))
				{
					if("时间".equals(strSortName))
					{
						orderby = "last_read_time";
					}else if("书名".equals(strSortName))
					{
						orderby = "book_name";
					}else if("已下载".equals(strSortName))
					{
						orderby = "last_read_time";
					}
					String strUrl = ApiUrls.getUrl(ApiAction.SyncApp);
					if (SessionManager.getInstance().getDeviceInfo() != null) {
						RequestParams params = new RequestParams();
						params.put("dispatch", "getOrdering");
						params.put("libId", user.loadOrg().getId()+"");
						params.put("userId", String.valueOf(user.getUserId())+"");
						params.put("page", String.valueOf(organizeCurrentPage));
						if(!"0".equals(strCategoryId))
							params.put("categoryid", strCategoryId);
						else
							params.put("categoryid", "");
						params.put("orderby",orderby);
						params.put("keyword",searchKey);

						HttpHelper.post(strUrl, params, new AsyncHttpResponseHandler() {

							@Override
							public void onSuccess(String strXml) {
								bookshelf_loadprogress.setVisibility(View.INVISIBLE);
								BookshelfResponse response = parse(strXml);
								if(StringUtils.isNotEmpty(response.items)) {
									books.addAll(response.items);
									mCurrentItemCount = response.items.size();
								} else {
									mCurrentItemCount = 0;
								}
								filterMyLibiary();
								if(response.code == 0)
									response.message = "同步当前预约成功";
								DeviceUtils.showToastCentered(context, response.message);
								executeBookClassList("6");
							}

							@Override
							public void onFailure(Throwable error, String content) {
								bookshelf_loadprogress.setVisibility(View.INVISIBLE);
								DeviceUtils.showToastCentered(context, "网络访问出现异常,未同步当前预约");
							}
						});
					}
				}else{
					DeviceUtils.showToastCentered(context, "网络连接不可用,未同步当前预约");
				}
			}
			catch(Exception e)
			{
				e.getMessage();
			}
			//设置页号，循环获取数据
			this.organizeCurrentPage++;
		}
		else
		{
			DeviceUtils.showToastCentered(context, "已达到最大页");
		}
	}

	/**
	 * 加载历史借阅列表
	 */
	final void executeHistoryLibiary(int organizeCurrentPage)
	{
		// Loads past borrowing via getBorrowed, filters it like current borrowing, and sends
		// channel "5", the same as recent reading.
		this.organizeCurrentPage = organizeCurrentPage;
		organizeMaxPage = 1000;

		bookshelf_loadprogress.setVisibility(View.GONE);
		bookshelf_loadprogress.setVisibility(View.VISIBLE);

		if(this.organizeCurrentPage == 1)
		{
			books.clear();
		}

		if(this.organizeCurrentPage <= organizeMaxPage)
		{
			try
			{
				if(DeviceUtils.isNetworkAvailable(context))
				{
					if("时间".equals(strSortName))
					{
						orderby = "last_read_time";
					}else if("书名".equals(strSortName))
					{
						orderby = "book_name";
					}else if("已下载".equals(strSortName))
					{
						orderby = "last_read_time";
					}
					String strUrl = ApiUrls.getUrl(ApiAction.SyncApp);
					if (SessionManager.getInstance().getDeviceInfo() != null) {
						RequestParams params = new RequestParams();
						params.put("dispatch", "getBorrowed");
						params.put("libId", user.loadOrg().getId()+"");
						params.put("userId", String.valueOf(user.getUserId())+"");
						params.put("page", String.valueOf(organizeCurrentPage));
						if(!"0".equals(strCategoryId))
							params.put("categoryid", strCategoryId);
						else
							params.put("categoryid", "");
						params.put("orderby",orderby);
						params.put("keyword",searchKey);

						HttpHelper.post(strUrl, params, new AsyncHttpResponseHandler() {

							@Override
							public void onSuccess(String strXml) {
								bookshelf_loadprogress.setVisibility(View.INVISIBLE);
								BookshelfResponse response = parse(strXml);
								if(StringUtils.isNotEmpty(response.items)) {
									books.addAll(response.items);
									mCurrentItemCount = response.items.size();
								} else {
									mCurrentItemCount = 0;
								}
								filterMyLibiary();
								if(response.code == 0)
									response.message = "同步历史借阅成功";
								DeviceUtils.showToastCentered(context, response.message);
								executeBookClassList("5");
							}

							@Override
							public void onFailure(Throwable error, String content) {
								bookshelf_loadprogress.setVisibility(View.INVISIBLE);
								DeviceUtils.showToastCentered(context, "网络访问出现异常,未同步历史借阅");
							}
						});
					}
				}else{
					DeviceUtils.showToastCentered(context, "网络连接不可用,未同步历史借阅");
				}
			}
			catch(Exception e)
			{
				e.getMessage();
			}
			//设置页号，循环获取数据
			this.organizeCurrentPage++;
		}
		else
		{
			DeviceUtils.showToastCentered(context, "已达到最大页");
		}
	}

	/**
	 * Needs a "userId" intent extra; without one the process exits.
	 */
	private void loadUserInfo() {
		String userId = getIntent().getStringExtra("userId");
		if(userId != null && !"".equals(userId)) {
			this.user.setUserId(StringUtils.toInteger(userId, Integer.valueOf(0)).intValue());
			String strUrl = ApiUrls.getUrl(ApiAction.SyncApp);
			if (SessionManager.getInstance().getDeviceInfo() != null) {
				RequestParams params = new RequestParams();
				params.put("dispatch", "userLogin");
				params.put("userId", String.valueOf(user.getUserId())+"");
				HttpHelper.post(strUrl, params, new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String content) {
						try {
							JSONObject jo = new JSONObject(content);
							// Only a loginState of "0" is accepted; any other value shows the
							// server msg and loads nothing.
							if("0".equals(jo.optString("loginState"))) {
								//"1"代表云登陆，"0"代表孩子（离线）登陆
								String childLoginState = jo.optString("childLoginState");
								// The token keeps the child login state; "0" also stores the child
								// user id and org id in lastLoginTime and lastSyncTime, which the
								// child loaders read back.
								user.setToken(childLoginState);
								if("0".equals(childLoginState)) {
									user.setLastLoginTime(jo.optInt("childUserid"));
									user.setLastSyncTime(jo.optInt("childOrgLibId"));
								}
								username = jo.optString("userName");
								password = jo.optString("userPass");
								user.setUsername(username);
								user.setPassword(password);
								OrgInfo org = user.loadOrg();
								org.setId(jo.optInt("orgLibId"));
								org.setType(jo.optInt("orgLibMode"));
								user.saveOrg(org);
								// State "1" opens the library shelf and "0" the personal shelf;
								// other values load nothing, but LoginTask still runs.
								if("1".equals(childLoginState)) {
									bookshelf_type = BOOKSHELF_TYPE_ORGANIZE;
									executeOrignBook(1);
								} else if("0".equals(childLoginState)) {
									bookshelf_type = BOOKSHELF_TYPE_PERSONALBOOKSHELF;
									executePersonalBook();
								}
								// Device verification runs alongside the first load, using the
								// credentials just received.
								loginTask = new LoginTask();
								loginTask.execute(new String[0]);
							} else {
								DeviceUtils.showToastCentered(context, jo.optString("msg"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						bookshelf_loadprogress.setVisibility(View.INVISIBLE);
						DeviceUtils.showToastCentered(context, "服务器连接异常，请稍后重试...");
					}
				});
			}
		} else {
			DeviceUtils.showToastCentered(context, "用户ID为空！");
			dialogOut();
		}
	}

	/**
	 * Copies all books with no category or keyword filter, re-attaches the adapter every time, and
	 * sorts.
	 */
	public void filterPersonalBook()//个人书橱
	{
		listView_list.setAdapter(adapter_listview);
		if(filterbooks!=null){
			filterbooks.clear();
		}
		filterbooks.addAll(books);
		sortByDownLoad();
		adapter_listview.notifyDataSetChanged();
		adapter_listview.notifyDataSetChanged();
		sortFilterBook();
	}

	/**
	 * Follows the same steps as filterDownLoad, except that the first page is detected as
	 * organizeCurrentPage 2.
	 */
	public void filterBookCity()//书城
	{
		if(isRefreshBook==1)
		{
			listView_list.setAdapter(adapter_listview);
		}
		if(filterbooks!=null){
			filterbooks.clear();
		}
		if((strCategory != null&&!strCategory.trim().equals("")&&!strCategory.trim().equals("所有")&&!strCategory.trim().equals("已借阅"))||
		  (searchKey != null&&!searchKey.trim().equals("")))
		{
			for (Book item : (ArrayList<Book>)books) {
				if(filterSearchKey(item)&&filterCategory(item))
					filterbooks.add(item);
			}
		}else{
			filterbooks.addAll(books);
		}
		if(organizeCurrentPage == 2)//应答到达时页号已移到下一页，2即第一页
		{
			adapter_listview.notifyDataSetChanged();

			sortFilterBook();
		}else{
			adapter_listview.notifyDataSetChanged();
		}
		sortByDownLoad();
		adapter_listview.notifyDataSetChanged();
		isRefreshBook=0;
	}

	/**
	 * Personal shelf filter. Unlike the others it filters on "已借阅" too, and it sorts when
	 * organizeCurrentPage is 1, since executePersonalBook leaves the page alone. isRefreshList can
	 * skip one notify.
	 */
	public void filterBookShopBook()
	{
		if(isRefreshBook==1)
		{
			listView_list.setAdapter(adapter_listview);
		}
		if(filterbooks!=null){
			filterbooks.clear();
		}
		if((strCategory != null&&!strCategory.trim().equals("")&&!strCategory.trim().equals("所有"))||
		  (searchKey != null&&!searchKey.trim().equals("")))
		{
			for (Book item : (ArrayList<Book>)books) {
				if(filterSearchKey(item)&&filterCategory(item))
					filterbooks.add(item);
			}
		}else{
			filterbooks.addAll(books);
		}
		if(organizeCurrentPage == 1)
		{
			sortFilterBook();
		}
		if(isRefreshList)
		{
			adapter_listview.notifyDataSetChanged();
		}
		sortByDownLoad();
		adapter_listview.notifyDataSetChanged();
		isRefreshBook=0;
	}

	/**
	 * Library shelf filter; it sorts on every page, so appended pages are merged into one sorted
	 * list.
	 */
	public void filterOrganizeBook()//组织书架
	{
		if(isRefreshBook==1)
		{
			listView_list.setAdapter(adapter_listview);
		}
		if(filterbooks!=null){
			filterbooks.clear();
		}
		if((strCategory != null&&!strCategory.trim().equals("")&&!strCategory.trim().equals("所有")&&!strCategory.trim().equals("已借阅"))||
		  (searchKey != null&&!searchKey.trim().equals("")))
		{
			for (Book item : (ArrayList<Book>)books) {
				if(filterSearchKey(item)&&filterCategory(item))
					filterbooks.add(item);
			}
		}else{
			filterbooks.addAll(books);
		}
		adapter_listview.notifyDataSetChanged();
		sortFilterBook();
		sortByDownLoad();
		adapter_listview.notifyDataSetChanged();
		isRefreshBook=0;
	}

	/**
	 * Recent reading filter, with the same first-page sorting as filterBookCity.
	 */
	public void filterRecentlyRead()//最近阅读
	{
		if(isRefreshBook==1)
		{
			listView_list.setAdapter(adapter_listview);
		}
		if(filterbooks!=null){
			filterbooks.clear();
		}
		if((strCategory != null&&!strCategory.trim().equals("")&&!strCategory.trim().equals("所有")&&!strCategory.trim().equals("已借阅"))||
		  (searchKey != null&&!searchKey.trim().equals("")))
		{
			for (Book item : (ArrayList<Book>)books) {
				if(filterSearchKey(item)&&filterCategory(item))
					filterbooks.add(item);
			}
		}else{
			filterbooks.addAll(books);
		}
		if(organizeCurrentPage == 2)//应答到达时页号已移到下一页，2即第一页
		{
			adapter_listview.notifyDataSetChanged();

			sortFilterBook();
		}else{
			adapter_listview.notifyDataSetChanged();
		}
		sortByDownLoad();
		adapter_listview.notifyDataSetChanged();
		isRefreshBook=0;
	}

	/**
	 * Used by the current, child, history and reservation loaders, with the same first-page
	 * sorting as filterBookCity.
	 */
	public void filterMyLibiary()//我的借阅，我的预约，历史借阅
	{
		if(isRefreshBook==1)
		{
			listView_list.setAdapter(adapter_listview);
		}
		if(filterbooks!=null){
			filterbooks.clear();
		}
		if((strCategory != null&&!strCategory.trim().equals("")&&!strCategory.trim().equals("所有")&&!strCategory.trim().equals("已借阅"))||
		  (searchKey != null&&!searchKey.trim().equals("")))
		{
			for (Book item : (ArrayList<Book>)books) {
				if(filterSearchKey(item)&&filterCategory(item))
					filterbooks.add(item);
			}
		}else{
			filterbooks.addAll(books);
		}
		if(organizeCurrentPage == 2)//应答到达时页号已移到下一页，2即第一页
		{
			adapter_listview.notifyDataSetChanged();

			sortFilterBook();
		}else{
			adapter_listview.notifyDataSetChanged();
		}
		sortByDownLoad();
		adapter_listview.notifyDataSetChanged();
		isRefreshBook=0;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	/**
	 * A long press turns on edit mode in the shared adapter, and a single tap up turns it off.
	 */
	@Override
	public void onLongPress(MotionEvent e) {
		adapter_listview.changeEditMode(true);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		adapter_listview.changeEditMode(false);
		return false;
	}

	public void listviewOnLongClick() {
		adapter_listview.changeEditMode(true);
	}

	/**
	 * Pull-down reloads page 1 of the current source; the header stops after a fixed 2000 ms, not
	 * when the reply arrives.
	 */
	@Override
	public void onRefresh() {
		organizeCurrentPage = 1;
		loadListData();
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				onLoad();
			}
		}, 2000);
	}

	/**
	 * Stops both the header and the footer and stamps the current time as the last refresh.
	 */
	final void onLoad() {
		listView_list.stopRefresh();
		listView_list.stopLoadMore();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String nowTime = format.format(new Date(System.currentTimeMillis()));
		listView_list.setRefreshTime(nowTime);
	}

	/**
	 * Requests the page held in organizeCurrentPage, which is already one past the last page sent.
	 * For example, after page 1 loads, this asks for page 2 and leaves 3; results append because
	 * only page 1 clears books.
	 */
	@Override
	public void onLoadMore() {
		loadListData();
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				onLoad();
			}
		}, 2000);
	}

	/**
	 * Dispatches like doSearchMethod but keeps the current page instead of starting from page 1.
	 */
	public void loadListData()
	{
		if (bookshelf_type == BOOKSHELF_TYPE_ORGANIZE) {	//云图书馆
			executeOrignBook(organizeCurrentPage);
		}else if (bookshelf_type == BOOKSHELF_TYPE_BOOKCITY) {//云中书城
			executeBookCity(organizeCurrentPage);
		}else if (bookshelf_type == BOOKSHELF_TYPE_PERSONALBOOKSHELF) {//个人书橱
			executePersonalBook();
		}else if (bookshelf_type == BOOKSHELF_TYPE_RECENTLYREAD) {	//最近阅读
			executeRecentlyRead(organizeCurrentPage);
		}else if (bookshelf_type == BOOKSHELF_TYPE_MYLIBIARY) {	//当前借阅
			executeMyLibiary(organizeCurrentPage);
		}else if (bookshelf_type == BOOKSHELF_TYPE_HISTORYLIBIARY) {	//历史借阅
			executeHistoryLibiary(organizeCurrentPage);
		}else if (bookshelf_type == BOOKSHELF_TYPE_MYORDER) {	//当前预约
			executeMyOrder(organizeCurrentPage);
		}else if (bookshelf_type == BOOKSHELF_TYPE_MYCHILDLIBIARY) {	//孩子借阅
			executeMyLibiary(organizeCurrentPage);
		}
	}

	/**
	 * Re-runs LoginTask with the credentials held in the session.
	 */
	public void deviceVerification(){
		this.user = UserSession.getInstance();
		this.username=user.getUsername();
		this.password=user.getPassword();
		this.loginTask = new LoginTask();
		this.loginTask.execute(new String[0]);
	}

	@Override
	public boolean onSearchRequested() {
		// Opens the system search with an empty query; the result comes back through onNewIntent.
		startSearch("", false, null, false);
		return true;
	}

	@Override
	public void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		String query = intent.getStringExtra("query"); //获取QUERY的内容
		// Every incoming intent's query is saved to recent suggestions under this provider
		// authority, even when the action is not SEARCH.
		SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
				"com.veldero.ah2.SearchSuggestionSampleProvider",
				1);
		suggestions.saveRecentQuery(query, null); //保存检索的内容到建议内容里

		if("android.intent.action.SEARCH".equals(intent.getAction())){
			// A search keeps the shelf and category and reloads page 1 with the new keyword.
			searchKey = query;
			organizeCurrentPage = 1;
			doSearchMethod();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// adapter_listview is static: once a newer shelf has replaced it, that one's covers go on.
		if (activity == this)
			adapter_listview.stopLoadCover();
	}

	/**
	 * Reloads the current source from page 1; types 3 and 7 both go to executeMyLibiary.
	 */
	private void doSearchMethod()
	{
		if (bookshelf_type == BOOKSHELF_TYPE_ORGANIZE) {
			executeOrignBook(1);
		}else if (bookshelf_type == BOOKSHELF_TYPE_BOOKCITY) {
			executeBookCity(1);
		}else if (bookshelf_type == BOOKSHELF_TYPE_PERSONALBOOKSHELF) {
			executePersonalBook();
		}else if (bookshelf_type == BOOKSHELF_TYPE_RECENTLYREAD) {
			executeRecentlyRead(1);
		}else if (bookshelf_type == BOOKSHELF_TYPE_MYLIBIARY) {
			executeMyLibiary(1);
		}else if (bookshelf_type == BOOKSHELF_TYPE_HISTORYLIBIARY) {
			executeHistoryLibiary(1);
		}else if (bookshelf_type == BOOKSHELF_TYPE_MYORDER) {
			executeMyOrder(1);
		}else if (bookshelf_type == BOOKSHELF_TYPE_MYCHILDLIBIARY) {
			executeMyLibiary(1);
		}
	}

	/**
	 * Saves the mode, then shows either the pull-to-refresh list or the GridView, both backed by
	 * the shared adapter; the ListView listView_grid stays hidden in both modes.
	 */
	private void setViewMode(int mode)
	{
		sessionManager.saveViewMode(mode);
		if(mode == VIEW_MODE_LIST)
		{
			listView_list.setVisibility(View.VISIBLE);
			listView_grid.setVisibility(View.GONE);
			listView_grid1.setVisibility(View.GONE);
			listView_list.scrollBy(0, 0);
		}
		else
		{
			listView_list.setVisibility(View.GONE);
			listView_grid.setVisibility(View.GONE);
			listView_grid.setDividerHeight(0);
			listView_grid.setCacheColorHint(0xff000000);
			// A long press on the grid turns on edit mode, and the personal shelf also refreshes
			// its items.
			listView_grid1.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {

					adapter_listview.changeEditMode(true);

					if(bookshelf_type == BOOKSHELF_TYPE_PERSONALBOOKSHELF)
					{
						adapter_listview.notifyDataSetChanged();
					}
					return true;
				}
			});
			listView_grid1.setAdapter(adapter_listview);
			listView_grid1.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * Returns the input unchanged when StringUtils.isNotBlank accepts it, otherwise an empty
	 * string.
	 */
	public String setCategoryNum(String CategoryNum){
		if(!StringUtils.isNotBlank(CategoryNum)){
			CategoryNum="";
		}
		return CategoryNum;
	}

	/**
	 * Hides the cover overlay shown by startOpenBookAnimation.
	 */
	public void hideImgMask() {
		imgMask.setVisibility(View.GONE);
	}

	/**
	 * Copies the tapped BookItemView's cover onto imgMask and scales it by the screen width and
	 * height in pixels around its top-left corner over 400 ms, keeping the end state. For example,
	 * a 720 by 1280 screen scales by 720 and 1280. The listener is told when it ends, and the
	 * factors are kept for closing.
	 */
	public void startOpenBookAnimation(View view,Animation.AnimationListener animationListener){
		imgMask.setVisibility(View.VISIBLE);
		BookItemView bookItemView=(BookItemView) view;
		imgMask.setImageBitmap(bookItemView.getImageSrc());
		xscale=(float)DeviceUtils.getScreenWidth(context)/1;
		yscale=(float)DeviceUtils.getScreenHeight(context)/1;

		openBookAnimation = new ScaleAnimation(1.0f ,xscale,1.0f,yscale,
				Animation.RELATIVE_TO_SELF, 0,Animation.RELATIVE_TO_SELF,0);
		openBookAnimation.setDuration(400);
		openBookAnimation.setInterpolator(AnimationUtils.loadInterpolator(this,
				android.R.anim.decelerate_interpolator));
		openBookAnimation.setAnimationListener(animationListener);
		openBookAnimation.setFillAfter(true);
		imgMask.setAnimation(openBookAnimation);

		openBookAnimation.startNow();
	}

	/**
	 * Runs the stored scale back to 1 in 1 ms; before any open animation the stored factors are 0,
	 * so it starts from zero size.
	 */
	public void startCloseBookAnimation(Bitmap bitmap){
		closeBookAnimation = new ScaleAnimation( xscale,1.0f,yscale,1.0f,
				Animation.RELATIVE_TO_SELF, 0,Animation.RELATIVE_TO_SELF,0);
		closeBookAnimation.setDuration(1);
		closeBookAnimation.setInterpolator(AnimationUtils.loadInterpolator(this,
				android.R.anim.accelerate_interpolator));
		closeBookAnimation.setFillAfter(true);
		imgMask.setAnimation(closeBookAnimation);
		closeBookAnimation.startNow();
	}
}
