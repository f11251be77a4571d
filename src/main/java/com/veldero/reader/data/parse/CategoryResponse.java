/*
 * Adds the BookCategory list that ResponseParser builds from a category response.
 */
package com.veldero.reader.data.parse;

import java.util.ArrayList;

/**
 * 图书分类响应结果
 */
public final class CategoryResponse extends BaseResponse{ 
	public ArrayList categories;
}
