package com.veldero.epub;

//分页记录
public final class PageRecord {

	// 章节索引
	public int index;
	//内容宽度
	public int contentWidth;
	// 总页数
	public int pageCount;
	// 开始页
	public int startPage;
	//结束页
	public int endPage;
	
	
}
