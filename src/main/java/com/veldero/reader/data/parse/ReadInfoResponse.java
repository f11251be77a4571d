/*
 * Adds the last page, last read time and bookmark list of a read-info response.
 */
package com.veldero.reader.data.parse;

import java.util.ArrayList;

/**
 * 书籍阅读响应结果
 */
public final class ReadInfoResponse extends BaseResponse {
	public int lastPageNumber;
	public String lastReadTime;
	public ArrayList bookmarks;
}
