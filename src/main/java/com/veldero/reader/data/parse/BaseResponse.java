/*
 * Holds the status code and message parsed from a server response, plus two untyped lists for
 * subclasses and callers.
 */
package com.veldero.reader.data.parse;

import java.util.ArrayList;

/**
 * 响应结果基类
 */
public class BaseResponse {
	public int code;
	public String message;
	public ArrayList items;
	public ArrayList entries;
}
