/*
 * Carries the extra results of book actions and book detail: expiry time, copy count and the
 * parsed Book.
 */
package com.veldero.reader.data.parse;

import com.veldero.reader.model.Book;

/**
 * 书籍操作响应结果
 */
public final class BorrowResponse extends BaseResponse {
	public String expireTime;
	public int copyCount;
	public Book bookDetail;
}
