/*
 * Pairs each numeric result code with a Chinese status message. ERROR_ constants use codes 100 to
 * 236, and INFO_ constants use codes 301 to 517. A lookup table built when the class loads lets
 * callers turn a raw code into its message without knowing the constant. The codes are not in
 * declaration order (517 sits among the 4xx codes), so lookup goes by code and not by ordinal.
 */
package com.veldero.reader.net;

import java.util.HashMap;

public enum ResultCode {
	ERROR_UNKNOWN_ERROR(100, "未知错误"),
	ERROR_DEVICEID_INVALID(101, "设备编号无效"),
	ERROR_USERNAME_INVALID(102, "用户名无效"),
	ERROR_PASSWORD_INVALID(103, "密码无效"),
	ERROR_RESOLUTION_INVALID(104, "设备分辨率无效"),
	ERROR_DEVICETYPE_INVALID(105, "设备类型无效"),
	ERROR_OS_INVALID(106, "操作系统无效"),
	ERROR_VERSION_INVALID(107, "客户端版本无效"),
	ERROR_USERID_INVALID(108, "用户编号无效"),
	ERROR_BOOKID_INVALID(110, "书编号无效"),
	ERROR_BOOK_COMMENT_TITLE_INVALID(111, "评论标题无效"),
	ERROR_BOOK_COMMENT_INVALID(112, "评论内容无效"),
	ERROR_BOOKMARK_TITLE_INVALID(115, "书签标题无效"),
	ERROR_BOOKMARK_NOTE_INVALID(116, "书签笔记无效"),
	ERROR_BOOKMARK_PAGENO_INVALID(117, "页号无效"),
	ERROR_BOOKMARK_ANCHOR_INVALID(118, "锚点无效"),
	ERROR_BOOKMARK_ID_INVALID(119, "书签编号无效"),
	ERROR_DEVICENAME_INVALID(120, "设备名称无效"),
	ERROR_BOOKHIGHTLIGHT_ID_INVALID(121, "高亮编号无效"),
	ERROR_NICKNAME_INVALID(122, "用户昵称无效"),	
	ERROR_USER_PASSWORD_INVALID(201, "用户/密码错误"),
	ERROR_NEWDEVICE_REGISTER_FAILD(202, "新设备注册失败"),
	ERROR_OLDDEVICE_REGISTER_FAILD(203, "旧设备注册失败"),
	ERROR_DEVICE_LOGOUT_FAILD(204, "设备注销失败"),	
	ERROR_USERID_DEVICEID_INVALID(205, "设备无效"),
	ERROR_BOOKCOVER_NOTEXIST(206, "电子书封面文件不存在"),
	ERROR_BOOK_NOTEXIST(207, "电子书不存在"),
	ERROR_BOOK_BODY_NOTEXIST(208, "电子书正文文件不存在"),
	ERROR_DEVICE_EXCEED_LIMIT(209, "设备数超过限制"),
	ERROR_BOOK_COMMENT_ADD_FAILD(210, "添加评论失败"),
	ERROR_USER_BOOKMARK_FAILD(213, "用户书签同步失败"),
	ERROR_BOOKMARK_ADD_FAILD(214, "添加书签失败"),
	ERROR_BOOKMARK_MODIFY_FAILD(215, "修改书签失败"),
	ERROR_BOOKMARK_DELETE_FAILD(216, "删除书签失败"),
	ERROR_BOOKHIGHLIGHT_MODIFY_FAILD(221, "用户修改高亮失败"),
	ERROR_BOOKHIGHLIGHT_DELETE_FAILD(222, "用户高亮删除失败"),
	ERROR_USER_BOOKHIGHLIGHT_FAILD(223, "用户高亮删除失败"),
	ERROR_BOOKHIGHLIGHT_TITLE_INVALID(224, "高亮标题无效"),
	ERROR_BOOKHIGHLIGHT_NOTE_INVALID(225,"高亮注解无效"),
	ERROR_BOOKHIGHLIGHT_COLOR_INVALID(226,"高亮背景色无效"),
	ERROR_BOOKHIGHLIGHT_PAGE_INVALID(227,"页号无效"),
	ERROR_BOOKHIGHLIGHT_START_INVALID(228,"高亮开始位置无效"),
	ERROR_BOOKHIGHLIGHT_END_INVALID(229,"高亮结束位置无效"),
	ERROR_BOOKHIGHLIGHT_ANCHOR_INVALID(230,"高亮锚无效"),
	ERROR_BOOKHIGHLIGHT_RANGE_INVALID(231,"高亮开始位置大于结束位置无效"),
	ERROR_BOOKHIGHLIGHT_EXIST(232,"用户高亮已经存在"),
	ERROR_BOOKHIGHLIGHT_ADD_FAILD(233,"用户高亮添加失败"),
	ERROR_APP_ID_INVALID(234, "APP_ID无效"),
	ERROR_SIGNATURE_INVALID(235, "签名无效"),
	ERROR_USERNAME_EXIST(236, "用户名已存在"),
	INFO_NEWDEVICE_REGISTER_SUCCESS(301, "新设备注册成功"),
	INFO_DEVICE_ALREADY_REGISTER(302, "设备已经注册"),
	INFO_OLDDEVICE_REGISTER_SUCCESS(303, "旧设备注册成功"),
	INFO_DEVICE_LOGOUT_SUCCESS(304, "设备注销成功"),	
	INFO_BOOK_DOWNLOAD_SUCESS(305, "用户电子书下载成功"),
	INFO_REGISTER_SUCCESS(306, "用户注册成功"),
	INFO_REGISTER_FAIL(307, "用户注册失败"),	
	INFO_VALID_DEVICE_LIST(401, "已注册的有效设备"),
	INFO_USER_BOOKSHELF_NULL(402, "用户书橱为空"),
	INFO_USER_BOOKSHELF_SUCCESS(403, "用户书橱同步成功"),
	INFO_BOOK_STORE_BOOK_LIST_SUCCESS(517, "书城书列表同步成功"),
	INFO_USER_BOOKMARK_NULL(404, "用户书签为空"),
	INFO_USER_BOOKMARK_SUCCESS(405, "用户书签同步成功"),
	INFO_USER_BOOKHIGHLIGHT_NULL(408, "用户高亮为空"),
	INFO_USER_BOOKHIGHLIGHT_SUCCESS(409, "用户高亮同步成功"),
	INFO_USER_BOOKCOMMENT_NULL(410, "书籍评论为空"),
	INFO_USER_BOOKCOMMENT_SUCCESS(411, "书籍评论同步成功"),
	INFO_BOOK_COMMENT_ADD_SUCCESS(414, "添加评论成功"),
	INFO_BOOKMARK_ADD_SUCCESS(418, "添加书签成功"),
	INFO_BOOKMARK_MODIFY_SUCCESS(419, "修改书签成功"),
	INFO_BOOKMARK_DELETE_SUCCESS(420, "删除书签成功"),
	INFO_UPGRADE_ALREADY_LATEST(421,"无需升级"),
	INFO_UPGRADE_MUST(422, "强制升级"),
	INFO_UPGRADE_OPTION(423, "可选升级"),
	INFO_BOOKHIGHLIGHT_MODIFY_SUCCESS(424, "用户高亮修改成功"),
	INFO_BOOKHIGHLIGHT_DELETE_SUCCESS(425, "用户高亮删除成功"),
	INFO_BOOKHIGHLIGHT_ADD_SUCCESS(427, "用户高亮添加成功"),
	INFO_BOOK_READ_SYNC_SUCCESS(428, "用户阅读信息同步成功"),
	INFO_BOOK_READ_SYNC_FAIL(429, "用户阅读信息同步失败"),
	INFO_BORROW_BOOK_FAIL(500, "图书借阅失败"),
	INFO_BORROW_BOOK_SUCCESS(501, "图书借阅成功"),
	INFO_REVERT_BOOK_FAIL(502, "图书归还失败"),
	INFO_REVERT_BOOK_SUCCESS(503, "图书归还成功"),
	INFO_RESERVE_BOOK_FAIL(504, "图书预约失败"),
	INFO_RESERVE_BOOK_SUCCESS(505, "图书预约成功"),
	INFO_RENEW_BOOK_FAIL(506, "图书续借失败"),
	INFO_RENEW_BOOK_SUCCESS(507, "图书续借成功"),
	INFO_BOOK_CATEGORY_NULL(508, "机构图书馆分类为空"),
	INFO_BOOK_CATEGORY_SUCCESS(509, "机构图书馆分类同步成功"),
	INFO_BOOK_DETAIL_FAIL(510, "图书信息同步失败"),
	INFO_BOOK_DETAIL_SUCCESS(511, "图书信息同步成功"),
	INFO_PACKAGE_SHELF_SUCCESS(513, "包月书包同步成功"),
	INFO_PACKAGE_BOOK_LIST_SUCCESS(515, "包月书包图书列表同步成功"),
	;

	private int code;
	private String message;
	private ResultCode(int _code, String _msg) {
		this.code = _code;
		this.message = _msg;
	}

	/**
	 * Keys are boxed Integer codes. The map is filled in the static block rather than the
	 * constructor because an enum constructor may not read non-constant static fields, and those
	 * are initialized only after all constants exist. Every code is distinct, so the map holds one
	 * entry per constant; a repeated code would let the later message overwrite the earlier one.
	 */
	private static HashMap codeToMessage = new HashMap();

	static {
		for (ResultCode c : ResultCode.values()) {
			codeToMessage.put(c.code, c.message);
		}
	}

	/**
	 * Returns null for any code that no constant uses, such as 109 or 0.
	 */
	public static String getMessageByCode(int code) {
		return (String) codeToMessage.get(code);
	}

	public final int getCode() {
		return this.code;
	}

	/**
	 * For example, ERROR_BOOK_NOTEXIST yields "ERROR_BOOK_NOTEXIST(207," followed by its message
	 * and ")". name() still returns the bare constant name.
	 */
	public final String toString() {
		return super.toString() + "(" + this.code + "," + this.message
				+ ")";
	}
}
