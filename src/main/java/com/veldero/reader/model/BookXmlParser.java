/*
 * Turns a zlib-compressed UTF-8 XML response into Book objects, either a paged book list or a
 * single-book detail. The two-argument constructor does the work by calling parseList or
 * parseDetail. Each inflates the bytes, walks pull-parser events, fills a new Book at each book
 * start tag, appends it at the matching end tag and replaces the books list that getBooks returns.
 * parseList also stores pagination numbers in the instance fields.
 */
package com.veldero.reader.model;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class BookXmlParser {
	protected UserSession config = UserSession.getInstance();
	protected ArrayList categories;
	protected byte[] data;
	protected Callback callback;
	protected ArrayList books;
	protected int pageIndex;
	protected int pageSize;
	protected int pageCount;
	protected int totalCount;

	public BookXmlParser() {
		super();
		this.categories = new ArrayList();
		this.books = new ArrayList();
	}

	/**
	 * Parsing runs inside this constructor, so IO and XML errors reach the caller here and
	 * getBooks is filled once it returns; unlike the default constructor, this one leaves
	 * categories null.
	 */
	public BookXmlParser(byte[] data, int version) throws IOException,
			XmlPullParserException {

		this.data = data;
		this.callback = null;

		// 100 selects the book detail format, anything else the book list
		if (version == 100) {
			this.parseDetail();
		} else {
			this.parseList();
		}
	}

	/**
	 * Returns the parser's own list, not a copy.
	 */
	public final ArrayList<Book> getBooks() {
		return books;
	}

	/**
	 * level remembers the last section start tag seen (1 categorys, 2 book, 3 pagination) and end
	 * tags never reset it, so child tags are read under whichever section opened last. Example:
	 * once pagination opens, a page_count tag updates pageCount, while inside a book the same tag
	 * sets the download count.
	 */
	private void parseList() throws IOException, XmlPullParserException {

		int level = 0;
		UserSession config = UserSession.getInstance();

		XmlPullParser parser = Xml.newPullParser();
		this.books = new ArrayList();
		ByteArrayInputStream byteInput = new ByteArrayInputStream(data);
		// Inflater(false) expects the zlib header, so raw deflate or gzip input is rejected by the
		// inflater.
		InflaterInputStream zipInput = new InflaterInputStream(byteInput,
				new Inflater(false));

		parser.setInput(zipInput, "UTF-8");
		int eventType = parser.getEventType();
		Book book = null;

		while (eventType != XmlPullParser.END_DOCUMENT) {

			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG: {
				try {
					String tagName = parser.getName().toLowerCase();

					if ("book".equals(tagName)) {
						level = 2;
					} else if ("categorys".equals(tagName)) {
						level = 1;
					} else if ("pagination".equals(tagName)) {
						level = 3;
					}

					// Each matched leaf value is read with nextText, which also consumes that
					// leaf's end tag, so only container and unmatched end tags reach the END_TAG
					// case.
					if (level == 2) {
						if ("book".equals(tagName)) {
							// A fresh Book gets version 1 and the default category name up front,
							// so a book with no category tag still has one.
							book = new Book();
							book.setVersion(1);
							book.setCategoryName("未分类");
							book.setLastOpenTime(config.getUserId());
						} else if ("book_id".equals(tagName)) {
							// A field tag seen before the first book tag has no Book to fill; the
							// NullPointerException lands in the catch below and that tag is
							// skipped.
							book.setBookId(Long.parseLong(parser.nextText()));
						} else if ("book_name".equals(tagName)) {
							book.setBookName(parser.nextText());
						} else if ("cover_url".equals(tagName)) {
							book.setCoverImageUrl(parser.nextText());
						} else if ("page_count".equals(tagName)) {
							book.setDownloadCount(Integer.parseInt(parser
									.nextText()));
						} else if ("extend_name".equals(tagName)) {
							book.setSeriesName(parser.nextText());
						} else if ("consume_type".equals(tagName)) {
							book.setType(Integer.parseInt(parser.nextText()));
						} else if ("expire_datetime".equals(tagName)) {
							book.setPublisherUrl(parser.nextText());
						} else if ("read_status".equals(tagName)) {
							book.setPriority(Integer.parseInt(parser.nextText()));
						} else if ("update_datetime".equals(tagName)) {
							book.setLocalPath(parser.nextText());
						} else if ("is_current_borrow".equals(tagName)) {
							book.setPageCount(Integer.parseInt(parser.nextText()));
						} else if ("is_before_borrow".equals(tagName)) {
							book.setChapterCount(Integer
									.parseInt(parser.nextText()));
						} else if ("available_copy_count".equals(tagName)) {
							book.setWordCount(Integer.parseInt(parser.nextText()));
						} else if ("complete_copy_count".equals(tagName)) {
							book.setFileSize(Integer.parseInt(parser.nextText()));
						} else if ("borrow_expire_time".equals(tagName)) {
							book.setSourceUrl(parser.nextText());
						} else if ("url".equals(tagName)) {
							book.setDownloadPath(parser.nextText());
						} else if ("remark_1".equals(tagName)) {
							book.setCategory(parser.nextText());
						} else if ("remark_2".equals(tagName)) {
							book.setFormat(parser.nextText());
						} else if ("last_page_number".equals(tagName)) {
							book.setStatus(Integer.parseInt(parser.nextText()));
						} else if ("last_read_time".equals(tagName)) {
							book.setPublisherName(parser.nextText());
						} else if ("book_type".equals(tagName)) {
							// Empty book_type becomes 0 instead of failing Integer.parseInt;
							// CatalogReader.loadCatalog branches on this sort order, with 0
							// choosing readCatalogV1.
							String sortOrder = parser.nextText();
							if ("".equals(sortOrder)) {
								book.setSortOrder(0);
							} else {
								book.setSortOrder(Integer.parseInt(sortOrder));
							}
						} else if ("book_category_id".equals(tagName)) {
							book.setOriginalTitle(parser.nextText());
						} else if ("book_category_name".equals(tagName)) {
							// Empty text keeps the default category name instead of storing an
							// empty one.
							String categoryName = parser.nextText();
							if ("".equals(categoryName)) {
								book.setCategoryName("未分类");
							} else {
								book.setCategoryName(categoryName);
							}
						} else if ("category_id".equals(tagName)) {
							book.setOriginalTitle(parser.nextText());
						} else if ("category_name".equals(tagName)) {
							String categoryName = parser.nextText();
							if ("".equals(categoryName)) {
								book.setCategoryName("未分类");
							} else {
								book.setCategoryName(categoryName);
							}
						}

					} else if (level == 1) {
						if ("category_id".equals(tagName)) {
							Long.parseLong(parser.nextText());
						} else if ("category_name".equals(tagName)) {
							parser.nextText();
						}
					} else if (level == 3) {

						// Pagination values go into instance fields, not onto a book; a
						// non-numeric value is printed by the catch and the field keeps its old
						// value.
						if ("page".equals(tagName)) {
							pageIndex = Integer.parseInt(parser.nextText());
						} else if ("count".equals(tagName)) {
							pageSize = Integer.parseInt(parser.nextText());
						} else if ("page_count".equals(tagName)) {
							pageCount = Integer.parseInt(parser.nextText());
						} else if ("total_count".equals(tagName)) {
							this.totalCount = Integer.parseInt(parser.nextText());
						}
					}
				} catch (Exception e) {
					// A failure inside one start tag is printed and the loop moves on to the next
					// event, so one bad value does not stop the whole list.
					e.printStackTrace();
				}
				break;
			}

			case XmlPullParser.TEXT:
				break;
			case XmlPullParser.END_TAG: {
				try {
					String tagName = parser.getName().toLowerCase();

					// A book joins the list only at its end tag, after all its child values have
					// been applied.
					if (level == 2 && "book".equals(tagName)) {
						if (book != null) {
							books.add(book);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			}
			}

			eventType = parser.next();
		}
	}

	/**
	 * Same inflate-and-pull loop as parseList but with no section tracking: a recognized tag sets
	 * its field wherever it appears, both category_id/categoryid and category_name/categoryname
	 * spellings are read, and empty text is stored as is.
	 */
	private void parseDetail() throws IOException, XmlPullParserException {

		UserSession.getInstance();

		XmlPullParser parser = Xml.newPullParser();
		this.books = new ArrayList();
		ByteArrayInputStream byteInput = new ByteArrayInputStream(data);
		InflaterInputStream zipInput = new InflaterInputStream(byteInput,
				new Inflater(false));

		parser.setInput(zipInput, "UTF-8");
		int eventType = parser.getEventType();
		Book book = null;

		while (eventType != XmlPullParser.END_DOCUMENT) {

			switch (eventType) {
			case XmlPullParser.START_TAG: {
				// malformed entries are skipped silently
				try {
					String tagName = parser.getName().toLowerCase();

					if ("book".equals(tagName)) {
						// Unlike parseList, no defaults are set here, so version and category come
						// only from the tags or from Book itself.
						book = new Book();
					} else if ("book_id".equals(tagName)) {
						book.setBookId(Long.parseLong(parser.nextText()));
					} else if ("book_name".equals(tagName)) {
						book.setBookName(parser.nextText());
					} else if ("publisher".equals(tagName)) {
						book.setAuthorIntroduction(parser.nextText());
					} else if ("price".equals(tagName)) {
						book.setElectronPrice(parser.nextText());
					} else if ("author".equals(tagName)) {
						book.setAuthor(parser.nextText());
					} else if ("category_id".equals(tagName)) {
						book.setOriginalTitle(parser.nextText());
					} else if ("category_name".equals(tagName)) {
						book.setCategoryName(parser.nextText());
					} else if ("categoryid".equals(tagName)) {
						book.setOriginalTitle(parser.nextText());
					} else if ("categoryname".equals(tagName)) {
						book.setCategoryName(parser.nextText());
					} else if ("page_count".equals(tagName)) {
						book.setDownloadCount(Integer.parseInt(parser
								.nextText()));
					} else if ("cover_url".equals(tagName)) {
						book.setCoverImageUrl(parser.nextText());
					}
				} catch (Exception e) {
				}

				break;
			}
			case XmlPullParser.END_TAG: {
				try {
					String tagName = parser.getName().toLowerCase();

					if ("book".equals(tagName)) {
						if (book != null) {
							books.add(book);
						}
					}
				} catch (Exception e) {
				}

				break;
			}
			}

			eventType = parser.next();
		}

	}

}
