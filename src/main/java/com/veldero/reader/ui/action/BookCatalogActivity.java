/*
 * Shows the table of contents and saved bookmarks for the book passed in the "book" intent extra,
 * as two tabs that swap which list is visible. Chapters come from the reader activity that is
 * already open, reached through its static activity field, which must be set before this screen
 * starts. Tapping a chapter or bookmark tells that reader where to go and then finishes this
 * screen; Home also closes the reader.
 */
package com.veldero.reader.ui.action;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.veldero.ah2.GlobalValue;
import com.veldero.ah2.R;
import com.veldero.reader.model.Book;
import com.veldero.reader.model.BookBase;
import com.veldero.reader.model.CatalogReader;
import com.veldero.reader.model.TocEntry;
import com.veldero.reader.ui.BaseActivity;
import com.veldero.reader.ui.adpater.BookCatalogAdapter;
import com.veldero.reader.ui.adpater.BookmarksAdapter;

import java.util.ArrayList;

public class BookCatalogActivity extends BaseActivity implements View.OnTouchListener {

	private static final String TAG = BookCatalogActivity.class
			.getSimpleName();

	private Button btnContinue, btnHome;
	Button btnCatlog, btnBookmark;

	ListView listView, listView_bookmark;

	private long bookid;

	private String title;

	private int pageNumber;

	private WindowManager wm;
	private WindowManager.LayoutParams params;
	private BookCatalogAdapter adapter;
	private BookmarksAdapter adapter_bookmark;

	private CatalogReader bookInfo;

	private GlobalValue globalValue;
	Book book;
	TocEntry[] bookChapters;
	ArrayList bookmarks;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must run before setContentView, because Android rejects window feature requests once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	    		WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.book_catalog);
		listView = (ListView) findViewById(R.id.listview);
        btnContinue = (Button) findViewById(R.id.btnContinue);
        btnHome = (Button) findViewById(R.id.btnHome);
        btnCatlog = (Button) findViewById(R.id.btnCatlog);
        btnBookmark = (Button) findViewById(R.id.btnBookmark);

        book = (Book) getIntent().getSerializableExtra("book");
        // 4137: EPUB, 0: PDF
        if (book.getSortOrder() == 4137) {
        	// Books with sort order 4137 hide the bookmark tab.
        	btnBookmark.setVisibility(View.GONE);
        	// The array index equals the list position, so onItemClick can index bookChapters
        	// directly.
        	bookChapters = (TocEntry[]) EPUBReadingActivity.activity.getAllChapterList().toArray(new TocEntry[0]);
        } else if (book.getSortOrder() == 0) {
			try {
	        	bookChapters = (TocEntry[]) PDFReadingActivity.activity.getAllChapterList().toArray(new TocEntry[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
        } else {
			// Any other sort order also leaves bookChapters null and the catalog empty.
			bookInfo = null;
		}
        
        btnHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Home first closes the reader (which saves the position), and for EPUB also returns
				// to the shelf. Either way this screen finishes.
				if(BookCatalogActivity.this.book.getSortOrder() == 4137){
					EPUBReadingActivity.activity.finishMe();
					switchManager.returnToShelf(BookCatalogActivity.this);
				}else if(BookCatalogActivity.this.book.getSortOrder() == 0){
					PDFReadingActivity.activity.finishMe();
				}
				BookCatalogActivity.this.finish();
			}
		});
        
        btnContinue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only closes this screen; the reader is not told to move.
				BookCatalogActivity.this.finish();
			}
		});

        
		adapter = new BookCatalogAdapter(context);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				
				if (BookCatalogActivity.this.book.getSortOrder() == 4137) {
					EPUBReadingActivity.activity.showChangePage(bookChapters[position]);
				}else{
					// Every sort order other than 4137 comes here and passes just the chapter's
					// page index.
					PDFReadingActivity.activity.showChangePage(bookChapters[position].getPageIndex());
				}
				
				BookCatalogActivity.this.finish();
			}
		});
		// Skipped when no chapters were loaded, so the adapter is given no data set.
		if(bookChapters !=null){
			adapter.setDataSet(bookChapters, book);
			adapter.notifyDataSetChanged();
		}
		
		// Books of version 2 look up bookmarks by file hash; all others look them up by book id.
		if (book.getVersion() != 2) {
			bookmarks = dbManager.getValidBookmarks(book.getBookId());
		} else {
			bookmarks = dbManager.getBookmarksByMd5(book.getFileHash());
		}
		listView_bookmark = (ListView) findViewById(R.id.listview_bookmark);
		adapter_bookmark = new BookmarksAdapter(context);
		adapter_bookmark.setDataSet(bookmarks);
		listView_bookmark.setAdapter(adapter_bookmark);
		listView_bookmark.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				
				// For sort order 4137 a bookmark tap only closes this screen.
				if (BookCatalogActivity.this.book.getSortOrder() == 4137) {
					
				}else if(BookCatalogActivity.this.book.getSortOrder() == 0){
	                // Passes the bookmark entry's getVersion() value as the page to open.
	                PDFReadingActivity.activity.showChangePage(((BookBase) bookmarks.get(position)).getVersion());
				}
				
				BookCatalogActivity.this.finish();
			}
		});
		
		// The two tab buttons swap their selected backgrounds and toggle which list is visible;
		// neither reloads data.
		btnCatlog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnCatlog.setBackgroundResource(R.drawable.left_selected);
				btnBookmark.setBackgroundResource(R.drawable.right_not_selected);
				listView.setVisibility(View.VISIBLE);
				listView_bookmark.setVisibility(View.GONE);
			}
		});

		btnBookmark.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnCatlog.setBackgroundResource(R.drawable.left_not_selected);
				btnBookmark.setBackgroundResource(R.drawable.right_selected);
				listView.setVisibility(View.GONE);
				listView_bookmark.setVisibility(View.VISIBLE);
			}
		});
		
		
        // Only the catalog tab's background is set here; which list starts visible comes from the
        // layout.
        btnCatlog.setBackgroundResource(R.drawable.left_selected);//默认选中目录
	}
	
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves every touch event unconsumed.
		return false;
	}

	
}
