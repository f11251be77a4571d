/*
 * Node of a table-of-contents tree: each entry holds a title, anchor, depth level and page index,
 * with nested entries in children.
 */
package com.veldero.reader.model;

public final class TocEntry {

	protected String anchor;
	/**
	 * Empty by default, so walking a fresh entry's children needs no null check.
	 */
	protected TocEntry[] children = new TocEntry[0];
	/**
	 * Has a getter but no setter; because it is protected in a final class, only code in this
	 * package can set it.
	 */
	protected int pageIndex;
	protected String title;
	protected int level;

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setAnchor(String anchor) {
		this.anchor = anchor;
	}

	public void setChildren(TocEntry[] children) {
		this.children = children;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public TocEntry[] getChildren() {
		return children;
	}

	public String getTitle() {
		return title;
	}

	public String getAnchor() {
		return anchor;
	}

	/**
	 * Format is title:anchor:level, and null parts print as "null".
	 */
	@Override
	public String toString() {
		return title + ":" + anchor + ":" + level;
	}

}
