/*
 * Records an imported book in the book database. When getBookById finds the same id the row is
 * updated; otherwise the book is wrapped in a one-element list for saveBooks, which takes a list.
 */
package com.veldero.reader.net.local;

import com.veldero.reader.database.BookDatabase;
import com.veldero.reader.model.Book;

import java.util.ArrayList;

/**
 * 本地导入图书管理。导入的图书记入 Books 表：已有同一本书时更新，否则新增。
 */
public final class LocalBookManager {

	private static LocalBookManager instance;

	public static synchronized LocalBookManager getInstance() {
		if (instance == null) {
			instance = new LocalBookManager();
		}
		return instance;
	}

	public final void addBook(Book book) {
		BookDatabase dbManager = BookDatabase.getInstance();
		if (dbManager.getBookById(book.getBookId()) != null) {
			dbManager.updateBookInfo(book);
		} else {
			ArrayList<Book> list = new ArrayList<Book>();
			list.add(book);
			dbManager.saveBooks(list);
		}
	}
}
