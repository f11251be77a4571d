/*
 * Keeps a reader's local library in SQLite: book rows in Books and OrgBooks, bookmark rows in
 * Bookmarks, and DownloadFileInfo rows that the clear methods wipe. buildBook and bookToValues
 * convert between a Book and a row by one fixed column-to-property pairing, and every book read or
 * insert goes through them, while updates write the same columns through raw SQL. Book queries and
 * updates are scoped to the user id from UserSession.getInstance(), while bookmark queries are
 * keyed only by book id or file hash. The constructor opens the writable database and publishes
 * itself for getInstance, so it must run before any caller uses the static accessor. Exceptions
 * inside each method are caught and dropped, so callers see null, an empty list or an unchanged
 * table instead of an error.
 */
package com.veldero.reader.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.veldero.reader.model.Book;
import com.veldero.reader.model.BookBase;
import com.veldero.reader.model.UserSession;
import com.veldero.reader.util.DateUtils;
import com.veldero.reader.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;

public final class BookDatabase {
	/**
	 * Set only by the constructor, never lazily; it stays null until a BookDatabase has been
	 * built, and each later construction replaces it.
	 */
	private static BookDatabase instance = null;

	private Context context;

	private LibraryDatabaseHelper dbHelper;
	/**
	 * Fetched once in the constructor and shared by every method below; each method begins and
	 * ends its own transactions on it.
	 */
	private SQLiteDatabase database;

	public BookDatabase(Context context) {
		// Published before the database is opened, so if opening throws, getInstance already
		// returns this half-built object.
		instance = this;
		this.context = context;
		this.dbHelper = new LibraryDatabaseHelper(this.context, "TimeEBO2.db");
		this.database = this.dbHelper.getWritableDatabase();
		System.out.println("mDb.getPath():" + database.getPath());
	}

	/**
	 * Copies the row the cursor is on into a new Book, reading each column by name and storing it
	 * through the setter paired with it here. The pairing is the exact inverse of bookToValues, so
	 * a column moved in one must move in the other or the value comes back in a different
	 * property. For example, book_storage_type feeds setVersion, which getBooks and
	 * updateReadProgress test against 2. A missing column gives index -1 and the read throws,
	 * which the callers catch.
	 */
	private static Book buildBook(Cursor cursor) {
		Book book = new Book();

		int columnIdx = cursor.getColumnIndex("book_id");
		book.setBookId(cursor.getLong(columnIdx));

		columnIdx = cursor.getColumnIndex("book_md5_id");
		book.setFileHash(cursor.getString(columnIdx));

		columnIdx = cursor.getColumnIndex("book_name");
		book.setBookName(cursor.getString(columnIdx));

		columnIdx = cursor.getColumnIndex("author");
		book.setAuthor(cursor.getString(columnIdx));

		columnIdx = cursor.getColumnIndex("isbn");
		book.setIsbn(cursor.getString(columnIdx));

		columnIdx = cursor.getColumnIndex("local_path");
		book.setExtraInfo(cursor.getString(columnIdx));

		columnIdx = cursor.getColumnIndex("cover_url");
		book.setCoverImageUrl(cursor.getString(columnIdx));

		columnIdx = cursor.getColumnIndex("page_count");
		book.setDownloadCount(cursor.getInt(columnIdx));

		columnIdx = cursor.getColumnIndex("book_type");
		book.setSortOrder(cursor.getInt(columnIdx));

		columnIdx = cursor.getColumnIndex("book_storage_type");
		book.setVersion(cursor.getInt(columnIdx));

		columnIdx = cursor.getColumnIndex("publish_date");
		book.setPublishDate(cursor.getString(columnIdx));

		columnIdx = cursor.getColumnIndex("publish_name");
		book.setAuthorIntroduction(cursor.getString(columnIdx));

		columnIdx = cursor.getColumnIndex("publish_version");
		book.setPublishVersion(cursor.getString(columnIdx));

		columnIdx = cursor.getColumnIndex("category_name");
		book.setCategoryName(cursor.getString(columnIdx));

		columnIdx = cursor.getColumnIndex("user_id");
		book.setLastOpenTime(cursor.getLong(columnIdx));

		columnIdx = cursor.getColumnIndex("file_size");
		book.setTotalReadTime(cursor.getLong(columnIdx));

		columnIdx = cursor.getColumnIndex("extend_name");
		book.setSeriesName(cursor.getString(columnIdx));

		columnIdx = cursor.getColumnIndex("consume_type");
		book.setType(cursor.getInt(columnIdx));

		columnIdx = cursor.getColumnIndex("expire_datetime");
		book.setPublisherUrl(cursor.getString(columnIdx));

		columnIdx = cursor.getColumnIndex("read_status");
		book.setPriority(cursor.getInt(columnIdx));

		columnIdx = cursor.getColumnIndex("update_datetime");
		book.setLocalPath(cursor.getString(columnIdx));

		columnIdx = cursor.getColumnIndex("url");
		book.setDownloadPath(cursor.getString(columnIdx));

		columnIdx = cursor.getColumnIndex("down_location");
		book.setLastReadTime(cursor.getLong(columnIdx));

		columnIdx = cursor.getColumnIndex("create_datetime");
		book.setCoverPath(cursor.getString(columnIdx));

		columnIdx = cursor.getColumnIndex("status");
		book.setProgress(cursor.getInt(columnIdx));

		columnIdx = cursor.getColumnIndex("sort_key");
		book.setPublishedAt(cursor.getString(columnIdx));

		columnIdx = cursor.getColumnIndex("last_read_time");
		book.setPublisherName(cursor.getString(columnIdx));

		columnIdx = cursor.getColumnIndex("last_read_page");
		book.setStatus(cursor.getInt(columnIdx));

		columnIdx = cursor.getColumnIndex("last_read_screen");
		book.setLayoutMode(cursor.getInt(columnIdx));

		columnIdx = cursor.getColumnIndex("remark_1");
		book.setCategory(cursor.getString(columnIdx));

		columnIdx = cursor.getColumnIndex("remark_2");
		book.setFormat(cursor.getString(columnIdx));

		columnIdx = cursor.getColumnIndex("note");
		book.setShareUrl(cursor.getString(columnIdx));

		columnIdx = cursor.getColumnIndex("ext1");
		book.setCoverUrl(cursor.getString(columnIdx));

		columnIdx = cursor.getColumnIndex("ext2");
		book.setSummary(cursor.getString(columnIdx));

		columnIdx = cursor.getColumnIndex("ext3");
		book.setCopyright(cursor.getString(columnIdx));

		columnIdx = cursor.getColumnIndex("font_size");
		book.setRating(cursor.getInt(columnIdx));

		return book;
	}

	/**
	 * Returns the most recently constructed instance, or null if none exists yet; it never
	 * constructs one itself.
	 */
	public static BookDatabase getInstance() {
		return instance;
	}

	/**
	 * Builds insert values for a Books or OrgBooks row, using the same column pairing that
	 * buildBook reads back. The row id columns come from the Book as they are, so inserting the
	 * same Book twice gives two rows unless the table rejects it.
	 */
	private static ContentValues bookToValues(Book book) {
		ContentValues values = new ContentValues();

		values.put("book_id", book.getBookId());
		values.put("book_md5_id", book.getFileHash());
		values.put("book_name", book.getBookName());
		values.put("author", book.getAuthor());
		values.put("isbn", book.getIsbn());
		values.put("local_path", book.getExtraInfo());
		values.put("cover_url", book.getCoverImageUrl());
		values.put("page_count", book.getDownloadCount());
		values.put("book_type", book.getSortOrder());
		values.put("book_storage_type", book.getVersion());
		values.put("publish_date", book.getPublishDate());
		values.put("publish_name", book.getAuthorIntroduction());
		values.put("publish_version", book.getPublishVersion());
		values.put("category_name", book.getCategoryName());
		values.put("user_id", book.getLastOpenTime());
		values.put("file_size", book.getTotalReadTime());
		values.put("extend_name", book.getSeriesName());
		values.put("consume_type", book.getType());
		values.put("expire_datetime", book.getPublisherUrl());
		values.put("read_status", book.getPriority());
		values.put("update_datetime", book.getLocalPath());
		values.put("url", book.getDownloadPath());
		values.put("down_location", book.getLastReadTime());
		values.put("create_datetime", book.getCoverPath());
		// Forced to 0 whatever the Book holds; buildBook reads status into progress, so a Book
		// inserted and read back has progress 0.
		values.put("status", 0);
		values.put("sort_key", book.getPublishedAt());
		values.put("last_read_time", book.getPublisherName());
		values.put("last_read_page", book.getStatus());
		values.put("last_read_screen", book.getLayoutMode());
		// Written as 0 on every insert; buildBook never reads price, so no Book property carries
		// it.
		values.put("price", 0);
		values.put("remark_1", book.getCategory());
		values.put("remark_2", book.getFormat());
		values.put("note", book.getShareUrl());
		values.put("ext1", book.getCoverUrl());
		values.put("ext2", book.getSummary());
		values.put("ext3", book.getCopyright());
		values.put("font_size", book.getRating());

		return values;
	}

	/**
	 * Finds the current user's row with this book id and converts only the first match. No row, or
	 * any exception while querying, leaves the result null.
	 */
	public final Book getBookById(long id) {
		Book book = null;
		Cursor cursor = null;
		try {
			UserSession session = UserSession.getInstance();
			// Both ids are formatted with %d; a user id that %d cannot format throws here, inside
			// the try, so the method returns null.
			String sql = String
					.format("select * from Books where book_id = %1$d and user_id = %2$d",
							id, session.getUserId());
			cursor = database.rawQuery(sql, null);
			if (cursor.moveToNext()) {
				book = buildBook(cursor);
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
				}
			}
		}

		return book;
	}

	/**
	 * Same as getBookById, but matches book_md5_id. The hash is passed as a bound argument rather
	 * than formatted into the SQL, so any string is matched exactly as given. A null md5 makes
	 * rawQuery throw, and the method returns null.
	 */
	public final Book getBookByMd5(String md5) {
		Book book = null;
		Cursor cursor = null;
		try {
			UserSession session = UserSession.getInstance();
			String sql = String
					.format("select * from Books where book_md5_id = ? and user_id = %1$d",
							session.getUserId());
			cursor = database.rawQuery(sql, new String[] { md5 });
			if (cursor.moveToNext()) {
				book = buildBook(cursor);
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
				}
			}
		}

		return book;
	}

	/**
	 * Reads the non-deleted bookmarks of this book on the given page and returns the first, or
	 * null if there is none or the query fails. Rows whose method is NULL are also left out,
	 * because method !='D' is not true for NULL in SQL.
	 */
	public final BookBase findBookmark(Book book, int page) {

		Cursor cursor = null;
		ArrayList<BookBase> bookmarks = new ArrayList<BookBase>();
		String sql = "select * from Bookmarks where method !='D' and book_id="
				+ book.getBookId() + " and page_no=" + page;
		try {
			cursor = this.database.rawQuery(sql, null);

			BookBase bookmark;
			while (cursor.moveToNext()) {
				int columnIdx = cursor.getColumnIndex("id");
				long id = cursor.getLong(columnIdx);

				columnIdx = cursor
						.getColumnIndex("book_id");
				cursor.getLong(columnIdx);

				columnIdx = cursor
						.getColumnIndex("bookmark_id");
				long label_id = cursor.getLong(columnIdx);

				columnIdx = cursor
						.getColumnIndex("book_md5_id");
				String md5 = cursor.getString(columnIdx);

				columnIdx = cursor
						.getColumnIndex("page_no");
				int page_no = cursor.getInt(columnIdx);

				columnIdx = cursor
						.getColumnIndex("title");
				String title = cursor.getString(columnIdx);

				columnIdx = cursor
						.getColumnIndex("note");
				String content = cursor.getString(columnIdx);

				columnIdx = cursor.getColumnIndex("anchor");
				long offsetX = cursor.getLong(columnIdx);

				columnIdx = cursor.getColumnIndex("create_datetime");
				String ca = cursor.getString(columnIdx);

				columnIdx = cursor.getColumnIndex("method");
				String state = cursor.getString(columnIdx);

				columnIdx = cursor.getColumnIndex("ext1");
				String tag = cursor.getString(columnIdx);

				columnIdx = cursor.getColumnIndex("ext2");
				String ctr = cursor.getString(columnIdx);

				columnIdx = cursor
						.getColumnIndex("ext3");
				String note = cursor.getString(columnIdx);

				// Each column is stored in the BookBase property that insertBookmark reads back
				// for the same column, so a bookmark read here can be written again unchanged.
				bookmark = new BookBase();
				bookmark.setStartOffset(id);
				// The book id comes from the argument, not from the row; they agree because the
				// query filters on it.
				bookmark.setEndOffset(book.getBookId());
				bookmark.setChecksum(md5);
				bookmark.setFileSize(label_id);
				bookmark.setVersion(page_no);
				bookmark.setLocalPath(title);
				bookmark.setFileName(content);
				bookmark.setUpdateTime(offsetX);
				bookmark.setCreateTime(ca);
				bookmark.setState(state);
				bookmark.setUrl(tag);
				bookmark.setCoverUrl(ctr);
				bookmark.setRemark(note);
				bookmarks.add(bookmark);

			}

		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
				}
			}
		}
 
		// With several bookmarks on one page, the first row in the cursor wins; the query has no
		// ORDER BY, so SQLite decides which one that is.
		return bookmarks.size() == 0 ? null : bookmarks.get(0);
	}
 
	/**
	 * Removes every stored bookmark of the book, including rows marked deleted, then inserts the
	 * given list. The delete is not in a transaction with the inserts: if it fails, the error is
	 * dropped and the inserts still run, and each insert commits on its own.
	 */
	public final void replaceBookmarks(long bookId, ArrayList<BookBase> bookmarks) {
		try {
			String sql = String.format(
					"delete from Bookmarks where book_id = %1$d", bookId);
			this.database.execSQL(sql);
		} catch (Exception e) {

		}

		// Each bookmark is stored under the book id from its own getEndOffset, not under bookId,
		// so the list must already carry this book's id.
		for (BookBase bookmark : bookmarks) {
			this.insertBookmark(bookmark);
		}
	}

	/**
	 * Inserts one Book into OrgBooks in its own transaction. An exception before
	 * setTransactionSuccessful leaves the transaction unmarked, so endTransaction rolls it back.
	 */
	public final void insertOrgBook(Book book) {
		try {
			this.database.beginTransaction();
			ContentValues bookValue = bookToValues(book);
			this.database.insert("OrgBooks", null, bookValue);
			this.database.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			this.database.endTransaction();
		}
	}

	/**
	 * Writes one Bookmarks row using the same property-to-column pairing the readers use:
	 * getEndOffset is the book id, getFileSize the bookmark_id, getVersion the page and getState
	 * the method flag. The id column is not written, so the stored id is left to the table.
	 */
	public final void insertBookmark(BookBase bookmark) {
		ContentValues bookmarkValue = new ContentValues();
		try {
			this.database.beginTransaction();
			bookmarkValue.put("book_id",
					bookmark.getEndOffset());
			bookmarkValue.put("book_md5_id",
					bookmark.getChecksum());
			bookmarkValue.put("bookmark_id",
					bookmark.getFileSize());
			bookmarkValue.put("title",
					bookmark.getLocalPath());
			bookmarkValue.put("page_no",
					bookmark.getVersion());
			bookmarkValue.put("anchor",
					bookmark.getUpdateTime());
			bookmarkValue.put("method", bookmark.getState());
			bookmarkValue.put("note",
					bookmark.getFileName());

			// create_datetime is always the current time as a yyyyMMddHHmmss string, so any
			// creation time held on the BookBase is not stored.
			bookmarkValue.put("create_datetime", DateUtils.format(
					"yyyyMMddHHmmss", new Date()));

			bookmarkValue.put("ext1", bookmark.getUrl());
			bookmarkValue.put("ext2",
					bookmark.getCoverUrl());
			bookmarkValue.put("ext3",
					bookmark.getRemark());

			this.database.insert("Bookmarks", null, bookmarkValue);
			this.database.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			// Commits if setTransactionSuccessful ran, otherwise rolls back the insert.
			this.database.endTransaction();
		}
	}

	/**
	 * Empties Books for every user, not only the current one, then inserts the given books, all in
	 * one transaction. If anything throws before setTransactionSuccessful, endTransaction rolls
	 * back and the old rows stay. An empty list leaves the table empty.
	 */
	public final void replaceBooks(ArrayList<Book> books) {
		try {
			this.database.beginTransaction();
			String sql = String.format("Delete FROM %1$s", "Books");
			this.database.execSQL(sql);
			for (Book book : books) {

				ContentValues bookValue = bookToValues(book);
				this.database.insert("Books", null, bookValue);
			}
			this.database.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			this.database.endTransaction();
		}
	}
 
	/**
	 * Adds the books to Books in one transaction; rows already there stay.
	 */
	public final void saveBooks(ArrayList<Book> books) {
		// All inserts share one transaction, so an exception on any book rolls back the books
		// before it as well.
		try {
			this.database.beginTransaction();
			for (Book book : books) {
				ContentValues bookValue = bookToValues(book);
				this.database.insert("Books", null, bookValue);
			}
			this.database.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			this.database.endTransaction();
		}
	}

	/**
	 * Reads the current user's OrgBooks rows through buildBook and returns them in cursor order;
	 * an empty or failed query gives an empty list, never null.
	 */
	public final ArrayList<Book> getOrgBooks() {
		Cursor cursor = null;

		ArrayList<Book> books = new ArrayList<Book>();

		try {
			UserSession session = UserSession.getInstance();
			// The user id goes through toInteger with default 0, so an id that does not parse
			// matches rows with user_id 0.
			String sql = String
					.format("Select * from %1$s where user_id = %2$d",
							"OrgBooks",
							StringUtils.toInteger(session.getUserId() + "", 0));
			cursor = this.database.rawQuery(sql, null);

			while (cursor.moveToNext()) {

				Book book = buildBook(cursor);
				// buildBook never fills page count, so every OrgBooks entry comes back with page
				// count 1 whatever the row holds.
				book.setPageCount(1);
				books.add(book);
			}

		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
				}
			}
		}

		return books;
	}

	/**
	 * 根据书籍ID获取书签
	 */
	public final ArrayList<BookBase> getBookmarksByBookId(long book_id) {
		Cursor cursor = null;

		ArrayList<BookBase> bookmarks = new ArrayList<BookBase>();
		String sql = "select * from Bookmarks where book_id=" + book_id
				+ " and ( method='A' or method='U' or method='D' )";
		try {
			cursor = this.database.rawQuery(sql, null);

			BookBase bookmark;
			while (cursor.moveToNext()) {
				int columnIdx = cursor.getColumnIndex("id");
				long id = cursor.getLong(columnIdx);

				columnIdx = cursor
						.getColumnIndex("book_id");
				cursor.getLong(columnIdx);

				columnIdx = cursor
						.getColumnIndex("bookmark_id");
				long label_id = cursor.getLong(columnIdx);

				columnIdx = cursor
						.getColumnIndex("page_no");
				int page_no = cursor.getInt(columnIdx);

				columnIdx = cursor
						.getColumnIndex("title");
				String title = cursor.getString(columnIdx);

				columnIdx = cursor
						.getColumnIndex("note");
				String content = cursor.getString(columnIdx);

				columnIdx = cursor.getColumnIndex("anchor");
				long offsetX = cursor.getLong(columnIdx);

				columnIdx = cursor.getColumnIndex("create_datetime");
				String ca = cursor.getString(columnIdx);

				columnIdx = cursor.getColumnIndex("method");
				String state = cursor.getString(columnIdx);

				columnIdx = cursor.getColumnIndex("ext1");
				String tag = cursor.getString(columnIdx);

				columnIdx = cursor.getColumnIndex("ext2");
				String ctr = cursor.getString(columnIdx);

				columnIdx = cursor
						.getColumnIndex("ext3");
				String note = cursor.getString(columnIdx);

				bookmark = new BookBase();
				bookmark.setStartOffset(id);
				// The book id is taken from the argument; the row's own book_id is equal because
				// the query filters on it.
				bookmark.setEndOffset(book_id);
				bookmark.setFileSize(label_id);
				bookmark.setVersion(page_no);
				bookmark.setLocalPath(title);
				bookmark.setFileName(content);
				bookmark.setUpdateTime(offsetX);
				bookmark.setCreateTime(ca);
				bookmark.setState(state);
				bookmark.setUrl(tag);
				bookmark.setCoverUrl(ctr);
				bookmark.setRemark(note);

				bookmarks.add(bookmark);

			}

		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
				}
			}
		}

		return bookmarks;
	}

	/**
	 * 根据书籍MD5 ID获取书签
	 */
	public final ArrayList<BookBase> getBookmarksByMd5(String md5Id) {
		Cursor cursor = null;

		ArrayList<BookBase> bookmarks = new ArrayList<BookBase>();
		// 不获取已经删除的书签
		String sql = "select * from Bookmarks where method !='D' and book_md5_id = ?";
		try {
			cursor = this.database.rawQuery(sql, new String[] { md5Id });

			BookBase bookmark;
			while (cursor.moveToNext()) {
				int columnIdx = cursor.getColumnIndex("id");
				long id = cursor.getLong(columnIdx);

				columnIdx = cursor
						.getColumnIndex("book_id");
				long book_id = cursor.getLong(columnIdx);

				columnIdx = cursor
						.getColumnIndex("bookmark_id");
				long label_id = cursor.getLong(columnIdx);

				columnIdx = cursor
						.getColumnIndex("page_no");
				int page_no = cursor.getInt(columnIdx);

				columnIdx = cursor
						.getColumnIndex("book_md5_id");
				String md5 = cursor.getString(columnIdx);

				columnIdx = cursor
						.getColumnIndex("title");
				String title = cursor.getString(columnIdx);

				columnIdx = cursor
						.getColumnIndex("note");
				String content = cursor.getString(columnIdx);

				columnIdx = cursor.getColumnIndex("anchor");
				long offsetX = cursor.getLong(columnIdx);

				columnIdx = cursor.getColumnIndex("create_datetime");
				String ca = cursor.getString(columnIdx);

				columnIdx = cursor.getColumnIndex("method");
				String state = cursor.getString(columnIdx);

				columnIdx = cursor.getColumnIndex("ext1");
				String tag = cursor.getString(columnIdx);

				columnIdx = cursor.getColumnIndex("ext2");
				String ctr = cursor.getString(columnIdx);

				columnIdx = cursor
						.getColumnIndex("ext3");
				String note = cursor.getString(columnIdx);

				bookmark = new BookBase();
				bookmark.setStartOffset(id);
				bookmark.setEndOffset(book_id);
				bookmark.setChecksum(md5);
				bookmark.setFileSize(label_id);
				bookmark.setVersion(page_no);
				bookmark.setLocalPath(title);
				bookmark.setFileName(content);
				bookmark.setUpdateTime(offsetX);
				bookmark.setCreateTime(ca);
				bookmark.setState(state);
				bookmark.setUrl(tag);
				bookmark.setCoverUrl(ctr);
				bookmark.setRemark(note);

				bookmarks.add(bookmark);

			}

		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
				}
			}
		}

		return bookmarks;
	}

	/**
	 * Writes reading totals to the current user's row of this book: file_size from
	 * getTotalReadTime, down_location from getLastReadTime, last_read_time from getPublisherName,
	 * and status reset to 0. A book id with no matching row changes nothing and raises nothing.
	 */
	public final void updateBookInfo(Book book) {
		try {
			this.database.beginTransaction();
			UserSession session = UserSession.getInstance();

			String now = DateUtils.format("yyyyMMddHHmmss", new Date());

			String sql = String
					.format("update Books set file_size=%1$d,down_location=%2$d,last_read_time=?,status=%3$d where book_id=%4$d and user_id=%5$d",
							book.getTotalReadTime(),
							book.getLastReadTime(),
							0, book.getBookId(), session.getUserId());
			// When getPublisherName is null, the current time as yyyyMMddHHmmss is bound instead,
			// so this update never writes NULL into last_read_time.
			this.database.execSQL(sql, new Object[] {
					book.getPublisherName() != null ? book
							.getPublisherName() : now });
			this.database.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			this.database.endTransaction();
		}
	}

	/**
	 * Lists the current user's Books rows in cursor order, skipping rows whose book_storage_type
	 * is 2. Those rows can still be reached through getBookByMd5 and updateReadProgress.
	 */
	public final ArrayList<Book> getBooks() {
		Cursor cursor = null;
		
		ArrayList<Book> books = new ArrayList<Book>();
 
		UserSession session  = UserSession.getInstance();
		
		
		try {
			String sql = String.format(
					"Select * from %1$s where user_id = %2$d",
					"Books",session.getUserId());
			cursor = this.database.rawQuery(sql, null);

			while (cursor.moveToNext()) {
				
				// Storage type is read before buildBook, so skipped rows are never converted.
				// buildBook puts the same column into version, so every Book returned here has a
				// version other than 2.
				int columnIdx = cursor.getColumnIndex("book_storage_type");
				int bookStorageType = cursor.getInt(columnIdx);
				
				if( bookStorageType != 2) {
					Book book = buildBook(cursor);
					books.add(book);
				}
				
			}

		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
				}
			}
		}

		return books;
	}

	/**
	 * Returns the book's bookmarks whose method is not D; NULL methods are excluded too, as in
	 * findBookmark. An empty or failed query gives an empty list.
	 */
	public final ArrayList<BookBase> getValidBookmarks(long bookId) {
		Cursor cursor = null;
 
		ArrayList<BookBase> bookmarks = new ArrayList<BookBase>();
		String sql = "select * from Bookmarks where method !='D' and book_id = "
				+ bookId;
		try {
			cursor = database.rawQuery(sql, null);
			BookBase bookmark;
			while (cursor.moveToNext()) {
				int columnIdx = cursor.getColumnIndex("id");
				long id = cursor.getLong(columnIdx);

				columnIdx = cursor
						.getColumnIndex("book_id");
				cursor.getLong(columnIdx);

				columnIdx = cursor
						.getColumnIndex("bookmark_id");
				long label_id = cursor.getLong(columnIdx);

				columnIdx = cursor
						.getColumnIndex("page_no");
				int page_no = cursor.getInt(columnIdx);

				columnIdx = cursor
						.getColumnIndex("book_md5_id");
				String md5 = cursor.getString(columnIdx);

				columnIdx = cursor
						.getColumnIndex("title");
				String title = cursor.getString(columnIdx);

				columnIdx = cursor
						.getColumnIndex("note");
				String content = cursor.getString(columnIdx);

				columnIdx = cursor.getColumnIndex("anchor");
				long offsetX = cursor.getLong(columnIdx);

				columnIdx = cursor.getColumnIndex("create_datetime");
				String ca = cursor.getString(columnIdx);

				columnIdx = cursor.getColumnIndex("method");
				String state = cursor.getString(columnIdx);

				columnIdx = cursor.getColumnIndex("ext1");
				String tag = cursor.getString(columnIdx);

				columnIdx = cursor.getColumnIndex("ext2");
				String ctr = cursor.getString(columnIdx);

				columnIdx = cursor
						.getColumnIndex("ext3");
				String note = cursor.getString(columnIdx);

				bookmark = new BookBase();
				bookmark.setStartOffset(id);
				bookmark.setEndOffset(bookId);
				bookmark.setChecksum(md5);
				bookmark.setFileSize(label_id);
				bookmark.setVersion(page_no);
				bookmark.setLocalPath(title);
				bookmark.setFileName(content);
				bookmark.setUpdateTime(offsetX);
				bookmark.setCreateTime(ca);
				bookmark.setState(state);
				bookmark.setUrl(tag);
				bookmark.setCoverUrl(ctr);
				bookmark.setRemark(note);

				bookmarks.add(bookmark);

			}

		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
				}
			}
		}

		return bookmarks;
	}

	/**
	 * Saves the reading position (layout mode, page, last read time, rating) for the current user.
	 * A Book whose version, filled from book_storage_type, is 2 is matched by file hash, and any
	 * other by book id. Example: a version-2 book with hash h updates every row of this user whose
	 * book_md5_id is h, whatever their book ids.
	 */
	public final void updateReadProgress(Book book) {
		try {
			UserSession session = UserSession.getInstance();
			this.database.beginTransaction();
			String sql = null;
			Object[] bindArgs = null;
			if (book.getVersion() == 2) {
				sql = String
						.format("update Books set last_read_screen=%1$d, last_read_page=%2$d,last_read_time=?,font_size =%3$d where book_md5_id=? and (user_id=%4$d)",
								book.getLayoutMode(), book.getStatus(),
								book.getRating(), session.getUserId());
				// The bind array follows the order of the question marks: last_read_time first,
				// then book_md5_id. Swapping them would write the hash into last_read_time.
				bindArgs = new Object[] { book.getPublisherName(),
						book.getFileHash() };
			} else {
				sql = String
						.format("update Books set last_read_screen=%1$d, last_read_page=%2$d,last_read_time=?,font_size=%3$d where book_id=%4$d and (user_id=%5$d)",
								book.getLayoutMode(), book.getStatus(),
								book.getRating(),
								book.getBookId(), session.getUserId());
				// Unlike updateBookInfo, there is no fallback to the current time, so a null
				// publisher name stores NULL in last_read_time.
				bindArgs = new Object[] { book.getPublisherName() };
			}
			this.database.execSQL(sql, bindArgs);
			this.database.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			this.database.endTransaction();
		}
	}

	/**
	 * Deletes every Books row for all users in one transaction; OrgBooks and Bookmarks are left as
	 * they are.
	 */
	public final void clearBooks() {
		try {
			this.database.beginTransaction();
			String sql = String.format("Delete FROM %1$s", "Books");
			this.database.execSQL(sql);
			this.database.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			this.database.endTransaction();
		}
	}

	/**
	 * 标记书签删除 
	 */
	public final void markBookmarkDeleted(long bookmarkId) {
		try {
			String sql = String
					.format("update Bookmarks set method='%1$s' where id = %2$d",
							BookBase.STATE_DELETED, bookmarkId);
			this.database.execSQL(sql);
		} catch (Exception e) {

		}

	}

	/**
	 * 删除书籍及下载文件信息
	 */
	public final void clearAllData() {
		// clearBooks commits in its own transaction before the second delete, so if deleting
		// DownloadFileInfo then fails, Books is already empty.
		this.clearBooks();
		
		try {
			String sql = String.format("delete from DownloadFileInfo");
			this.database.execSQL(sql);
		} catch (Exception e) {
		}
	}
	
	/**
	 * 删除下载记录: DownloadFileInfo and the finished downloads in OrgBooks.
	 */
	public final void deleteDownloadRecords() {
		// Neither delete has a condition or a transaction, so every OrgBooks row goes. If the
		// first statement throws, the second is skipped.
		try {
			this.database.execSQL("delete from DownloadFileInfo");
			this.database.execSQL("Delete FROM OrgBooks");
		} catch (Exception e) {
		}
	}

	/**
	 * 删除 OrgBooks 及 Books 数据
	 */
	public final void clearOrgBooks() {
		try {
			this.database.beginTransaction();
			// OrgBooks is emptied and committed before clearBooks starts, so the two tables are
			// cleared in separate transactions. A failure in the second leaves OrgBooks empty and
			// Books unchanged.
			String sql = String.format("Delete FROM %1$s", "OrgBooks");
			this.database.execSQL(sql);
			this.database.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			this.database.endTransaction();
		}
		
		this.clearBooks();
	}
 
}
