/*
 * Adds a BookXmlParser that ResponseParser fills only when the status code reports success.
 */
package com.veldero.reader.data.parse;

import com.veldero.reader.model.BookXmlParser;

/**
 * 书架响应数据结果
 */
public final class BookshelfResponse extends BaseResponse {
	public BookXmlParser bookshelf;
}
