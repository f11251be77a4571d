/*
 * Mutable record of a category's name, code and item total. The total starts at 0, and the name
 * and code stay null until set.
 */
package com.veldero.reader.model;

import java.util.HashMap;

public final class BookCategory {

	private String name;
	private String code;
	private long total = 0;
	private HashMap attributes = new HashMap();

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setTotal(long total) {
		this.total = total;
	}

	public long getTotal() {
		return total;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
