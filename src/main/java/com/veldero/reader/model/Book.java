/*
 * Mutable, serializable record of a book's catalog metadata plus the user's local state: paths,
 * reading times, progress, status and layout mode. Per-user file names combine bookId with the
 * user id from a UserSession captured when the class loads. isExpired compares a stored numeric
 * timestamp with the current time. Most members are plain accessors; clone gives a shallow copy,
 * and the static session is not part of the serialized state.
 */
package com.veldero.reader.model;

import com.veldero.reader.util.DateUtils;
import com.veldero.reader.util.StringCodec;

import java.io.Serializable;
import java.util.Date;

public final class Book implements Serializable, Cloneable {

	private static String TAG = Book.class.getSimpleName();

	/**
	 * Fetched once at class initialization; every file-name method asks this instance for the user
	 * id at call time.
	 */
	private static UserSession session = UserSession.getInstance();

	private String localPath;
	private String downloadPath;
	private boolean free = true;
	/**
	 * lastReadTime and totalReadTime start at 0, and lastOpenTime gets the long default, also 0.
	 */
	private long lastReadTime = 0;
	private long lastOpenTime;

	private long totalReadTime = 0;

	/**
	 * Starts at 0; setProgress stores any int with no range check.
	 */
	private int progress = 0;

	/**
	 * Starts at 1, unlike the other int fields, which default to 0.
	 */
	private int status = 1;
	private int version;
	private int type;
	/**
	 * isExpired parses this value as a long and compares it with the current time written as
	 * yyyyMMddHHmmss digits.
	 */
	private String publisherUrl;

	private int priority;

	/**
	 * Starts at 1, and setLayoutMode accepts any int.
	 */
	private int layoutMode = 1;

	@Override
	public Object clone() {
		Book b = null;
		try {
			b = (Book) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return b;
	}

	public int getProgress() {
		return progress;
	}

	public long getTotalReadTime() {
		return totalReadTime;
	}

	/**
	 * Prefix for per-user book files: a user id of 42 and book 1001 give 42.1001. The bfm and tbfm
	 * names append .bfm and .tbfm to the same pair.
	 */
	public String getBaseFileName() {
		return session.getUserId() + "." + bookId;
	}


	public String getBfmFileName() {
		return session.getUserId() + "." + bookId + ".bfm";
	}

	public String getTbfmFileName() {
		return session.getUserId() + "." + bookId + ".tbfm";
	}
	/**
	 * Static counterpart of getTbfmFileName for when only the id is at hand; both give
	 * 42.1001.tbfm for user 42 and book 1001.
	 */
	public static String buildTbfmFileName(long bookId) {
		return String.valueOf(session.getUserId()) + "." + bookId + ".tbfm";
	}
	
	/**
	 * A null fileHash yields the name null.png, because string concatenation prints null.
	 */
	public String getFileHashImageName() {
		return fileHash + ".png";
	}

	/**
	 * Named by bookId alone, so every user gets the same name: book 1001 gives 1001.png.
	 */
	public String getCoverFileName() {
		return String.valueOf(bookId) + ".png";
	}


	public String getSourceUrl() {
		return sourceUrl;
	}


	/**
	 * bookId feeds every derived file name, so changing it changes all of them.
	 */
	private long bookId;
	private String subtitle;
	private String originalTitle;
	private String bookName;
	private String sourceUrl;
	private int downloadCount;
	private String author;
	private String authorIntroduction;
	private int wordCount;
	private int fileSize;
	private int pageCount;
	
	private int chapterCount;
	
	private String fileHash;
	/**
	 * Starts with a fixed default address, so getCoverImageUrl is non-null until it is set to
	 * null.
	 */
	private String coverImageUrl = "http://image.readerapp.example/book/1-10000/1/cover/small.png";
	private String isbn;
	private String format;
	private String category;
	private String categoryName;
	private String introduction;
	/**
	 * Kept as a string, so no numeric parsing happens here.
	 */
	private String electronPrice;
	private String publishDate;
	private String publishVersion;
	private String coverUrl;
	private String coverPath;
	private String shareUrl;
	private int rating;
	private String summary;
	private String copyright;
	private String remark;
	private int sortOrder;
	private String seriesName;
	private String extraInfo;
	private String publisherName;
	private String publishedAt;
	/**
	 * lastOpenTime changes only through its setter; nothing here updates it when a book opens.
	 */
	public long getLastOpenTime() {
		return lastOpenTime;
	}

	public void setLastOpenTime(long mLastOpenTime) {
		lastOpenTime = mLastOpenTime;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}
	public String getLocalPath() {
		return localPath;
	}

	public int getType() {
		return type;
	}

	/**
	 * Only type 2 with a non-empty publisherUrl can expire. The stored digits are compared as
	 * longs with the current time formatted as 14 digits, so any shorter positive number counts as
	 * past and an equal value does not expire. A non-numeric value makes Long.valueOf throw
	 * NumberFormatException.
	 */
	public boolean isExpired() {
		if (type == 2 && !StringCodec.isNullOrEmpty(publisherUrl)) {
			if (Long.valueOf(publisherUrl) < Long
					.valueOf(DateUtils.format("yyyyMMddHHmmss", new Date())))
				return true;
		}
		return false;
	}

	public int getPageCount() {
		return pageCount;
	}

	public int getWordCount() {
		return wordCount;
	}

	public int getFileSize() {
		return fileSize;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public String getOriginalTitle() {
		return originalTitle;
	}

	public int getRating() {
		return rating;
	}

	public void setRating(int rating) {
		this.rating = rating;
	}
	public void setFileHash(String hash){
	    this.fileHash = hash;
	}
	

	public long getBookId() {
		return bookId;
	}

	public String getBookName() {
		return bookName;
	}

	public String getAuthor() {
		return author;
	}

	public String getIntroduction() {
		return introduction;
	}

	public String getPublishDate() {
		return publishDate;
	}

	public String getCopyright() {
		return copyright;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getPublishVersion() {
		return publishVersion;
	}

	public int getVersion() {
		return version;
	}

	public String getCoverUrl() {
		return coverUrl;
	}


	public String getCoverPath() {
		return coverPath;
	}

	public String getShareUrl() {
		return shareUrl;
	}

	public String getCategory() {
		return category;
	}
	
	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public String getFormat() {
		return format;
	}


	public String getIsbn() {
		return isbn;
	}

	public void setDownloadCount(int mDownloadCount) {
		downloadCount = mDownloadCount;
	}

	public int getDownloadCount() {
		return downloadCount;
	}

	public void setAuthorIntroduction(String authorIntroduction) {
		this.authorIntroduction = authorIntroduction;
	}

	public String getAuthorIntroduction() {
		return authorIntroduction;
	}

	public void setBookId(long bookId) {
		this.bookId = bookId;
	}

	public void setBookName(String bookName) {
		this.bookName = bookName;
	}

	public void setAuthor(String author) {
		this.author = author;
	}


	public void setCategory(String category) {
		this.category = category;
	}


	public void setPublishedAt(String mPublishedAt) {
		publishedAt = mPublishedAt;
	}

	public String getPublishedAt() {
		return publishedAt;
	}

	public void setIntroduction(String introduction) {
		this.introduction = introduction;
	}

	public void setPublishDate(String publishDate) {
		this.publishDate = publishDate;
	}

	public void setCopyright(String copyright) {
		this.copyright = copyright;
	}

	public void setPublishVersion(String publishVersion) {
		this.publishVersion = publishVersion;
	}

	public long getLastReadTime() {
		return lastReadTime;
	}

	public void setLastReadTime(long lastReadDate) {
		this.lastReadTime = lastReadDate;
	}

	public void setCoverPath(String coverPath) {
		this.coverPath = coverPath;
	}

	public void setCoverUrl(String coverUrl) {
		this.coverUrl = coverUrl;
	}

	public void setShareUrl(String shareUrl) {
		this.shareUrl = shareUrl;
	}


	@Override
	public String toString() {
		return "bookid=" + bookId + ",isFree=" + free + ",bookName=" + bookName
				+ ",author=" + author + ",publish_date=" + publishDate
				+ ",publish_version=" + publishVersion + ",isbn=" + isbn
				+ ",book_category_name=" + categoryName + ",introduction="
				+ introduction + ",author_introduction=" + authorIntroduction
				+ ",electron_price=" + electronPrice;
	}


	public String getFileHash() {
		return fileHash;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	public int getSortOrder() {
		return this.sortOrder;
	}



	/**
	 * Separate from coverUrl and coverPath, which start null and have their own setters.
	 */
	public String getCoverImageUrl() {
		return coverImageUrl;
	}

	public void setStatus(int status) {
		this.status = status;
	}


	public void setDownloadPath(String downloadPath) {
		this.downloadPath = downloadPath;
	}

	/**
	 * downloadPath and localPath are independent; nothing here copies one into the other.
	 */
	public String getDownloadPath() {
		return downloadPath;
	}

	public String getElectronPrice() {
		return this.electronPrice;
	}

	public void setElectronPrice(String electronPrice) {
		this.electronPrice = electronPrice;
	}

	public int getStatus() {
		return status;
	}

	public void setIsbn(String isbn) {
		this.isbn = isbn;
	}


	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setCoverImageUrl(String coverImageUrl) {
		this.coverImageUrl = coverImageUrl;
	}


	public void setTotalReadTime(long totalReadTime) {
		this.totalReadTime = totalReadTime;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getSeriesName() {
		return seriesName;
	}

	public void setSeriesName(String seriesName) {
		this.seriesName = seriesName;
	}

	public String getExtraInfo() {
		return extraInfo;
	}

	public void setExtraInfo(String extraInfo) {
		this.extraInfo = extraInfo;
	}

	public String getPublisherName() {
		return publisherName;
	}

	public void setPublisherName(String publisherName) {
		this.publisherName = publisherName;
	}

	public String getPublisherUrl() {
		return publisherUrl;
	}

	public void setPublisherUrl(String publisherUrl) {
		this.publisherUrl = publisherUrl;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public void setSourceUrl(String sourceUrl) {
		this.sourceUrl = sourceUrl;
	}

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}

	public void setChapterCount(int chapterCount) {
		this.chapterCount = chapterCount;
	}

	public int getChapterCount() {
		return chapterCount;
	}

	public void setWordCount(int wordCount) {
		this.wordCount = wordCount;
	}
	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getSummary() {
		return summary;
	}

	public void setOriginalTitle(String mOriginalTitle) {
		originalTitle = mOriginalTitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public int getLayoutMode() {
		return layoutMode;
	}

	public void setLayoutMode(int mode) {
		layoutMode = mode;
	}

}
