/*
 * Turns server response bytes into typed response objects, choosing a parser by ApiAction.
 * parseSimple and parse each build a DocumentBuilder that disallows DOCTYPE declarations when the
 * parser supports it. They map the action through apiActionSwitchTable() to a case number, then
 * call a helper or parse inline, inflating zlib payloads first for some actions. Every branch
 * reads the status element's code attribute and text into code and message. Both entry points lock
 * on the class, which also guards the lazily built lookup table. Actions with no matching case
 * yield null, and most helpers return null instead of throwing on bad input.
 */
package com.veldero.reader.data.parse;

import com.veldero.reader.model.Book;
import com.veldero.reader.model.BookBase;
import com.veldero.reader.model.BookCategory;
import com.veldero.reader.model.BookXmlParser;
import com.veldero.reader.model.CacheItem;
import com.veldero.reader.net.ApiAction;
import com.veldero.reader.net.ResultCode;
import com.veldero.reader.util.StringCodec;
import com.veldero.reader.util.XmlBuilder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 响应结果解析器
 */
public final class ResponseParser {

    /**
     * Lazily filled cache that maps ApiAction.ordinal() to a case number; it stays null until the
     * first call to apiActionSwitchTable(), and both dispatch methods then reuse it.
     */
    private static int[] apiActionSwitchTable;
    
    /**
     * Handles the actions whose replies are mostly plain uncompressed XML (read info is the
     * inflated exception) and keeps the server's status code as received. Returns null for actions
     * without a case here; for example, bookshelf maps to 5, which only parse handles. The inline
     * cases, parseReadInfo and parseDeviceInfo let parse and number errors propagate, while
     * parseBasic returns null instead.
     */
    public static synchronized BaseResponse parseSimple(byte[] bytes,
            ApiAction api) throws IOException, ParserConfigurationException,
            SAXException {

        BaseResponse response = null;
        DocumentBuilderFactory doc_factory = DocumentBuilderFactory
                .newInstance();
        // If the parser rejects this feature, the exception is swallowed and parsing continues
        // without the restriction.
        try {
            doc_factory.setFeature(
                    "http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // feature not supported by this parser
        }
        DocumentBuilder builder = doc_factory.newDocumentBuilder();
        Document doc = null;
        // The table value, not the ordinal, selects the case. An action whose entry stayed 0, or
        // whose number has no case below, leaves response null. For example, renewBook maps to 10
        // and goes to parseBasic with the renewBook flag.
        switch (apiActionSwitchTable()[api.ordinal()]) {
            case 1: // login
                response = parseDeviceInfo(builder, bytes);
                break;
            case 2: // register
                // register, devicelogout and postDeviceInfo share this inline parse, which yields
                // a plain BaseResponse with only code and message.
                response = new BaseResponse();
                doc = builder.parse(new ByteArrayInputStream(bytes));
                response.code = Integer.parseInt(XmlBuilder.getAttribute(doc, "status",
                        "code"));
                response.message = XmlBuilder.getTextAt(doc, "status", 0);
                break;
            case 4: // devicelogout
                response = new BaseResponse();
                doc = builder.parse(new ByteArrayInputStream(bytes));
                response.code = Integer.parseInt(XmlBuilder.getAttribute(doc, "status",
                        "code"));

                response.message = XmlBuilder.getTextAt(doc, "status", 0);
                break;
            case 8: // borrowBook
                response = parseBasic(builder, bytes, "borrowBook");
                break;
            case 9: // reserveBook
                // With an empty flag, parseBasic reads only code and message, so reserveBook gets
                // no expiry time here.
                response = parseBasic(builder, bytes, "");
                break;
            case 10: // renewBook
                response = parseBasic(builder, bytes, "renewBook");
                break;
            case 11: // revertBook
                response = parseBasic(builder, bytes, "revertBook");
                break;
            // Case 20 is readinfo in the table; its reply is zlib-compressed, unlike the other
            // replies handled in this switch.
            case 20:
                response = parseReadInfo(builder, bytes);
                break;
            // Case 22 is buyBook; only code and message are filled.
            case 22:
                response = parseBasic(builder, bytes, "");
                break;
            case 33: // postDeviceInfo
                response = new BaseResponse();
                doc = builder.parse(new ByteArrayInputStream(bytes));
                response.code = Integer.parseInt(XmlBuilder.getAttribute(doc, "status",
                        "code"));
                response.message = XmlBuilder.getTextAt(doc, "status", 0);
                break;
        }

        // Null here means the action had no case in this switch, or parseBasic caught an
        // exception.
        return response;
    }

    /**
     * Inflates the zlib-wrapped reply (Inflater(false) expects the zlib header) and reads the
     * status, last page and last read time. It then builds one BookBase per bookmark element.
     * Parse failures and non-numeric last_page_number, bookid or page_no values throw to the
     * caller rather than producing null.
     */
    @SuppressWarnings("unused")
    private static ReadInfoResponse parseReadInfo(DocumentBuilder builder,
            byte[] bytes) throws IOException, SAXException {
        ReadInfoResponse response = new ReadInfoResponse();
        response.bookmarks = new ArrayList();
        // ZLibary解压缩
        Document doc = builder.parse(new InflaterInputStream(
                new ByteArrayInputStream(bytes), new Inflater(false)));
        NodeList nodes = doc.getElementsByTagName("book");
        String result = XmlBuilder.getTextAt(doc, "status", 0);
        response.code = Integer.parseInt(XmlBuilder.getAttribute(doc, "status", "code"));
        response.message = XmlBuilder.getTextAt(doc, "status", 0);
        response.lastPageNumber = Integer.parseInt(XmlBuilder.getTextAt(doc,
                "last_page_number", 0));
        response.lastReadTime = XmlBuilder.getTextAt(doc, "last_read_time", 0);
        // The single bookid is copied into every bookmark through setEndOffset.
        long bookid = Long.parseLong(XmlBuilder.getTextAt(doc, "bookid", 0));
        nodes = doc.getElementsByTagName("bookmark");
        // The count of bookmark elements bounds the loop, and i is passed as the index to every
        // field lookup for this bookmark.
        for (int i = 0; i < nodes.getLength(); i++) {
            BookBase bookmark = new BookBase();
            // Code that reads these bookmarks back must use the same setter mapping: bookmark_id
            // is held in the file size, title in the local path, page_no in the version and note
            // in the file name.
            bookmark.setEndOffset(bookid);
            bookmark.setFileSize(Long.parseLong(XmlBuilder.getTextAt(doc, "bookmark_id", i)));
            bookmark.setLocalPath(XmlBuilder.getTextAt(doc, "title", i));
            bookmark.setVersion(Integer.parseInt(XmlBuilder.getTextAt(doc, "page_no", i)));
            bookmark.setFileName(XmlBuilder.getTextAt(doc, "note", i));

            String time = XmlBuilder.getTextAt(doc, "anchor", i);
            // A missing or empty anchor becomes "0" so that Long.parseLong does not throw; for
            // example, an empty anchor stores update time 0.
            if (time == null || time.equals("")) {
                time = "0";
            }
            bookmark.setUpdateTime(Long.parseLong(time));
            bookmark.setCreateTime(XmlBuilder.getTextAt(doc, "date_time", i));
            response.bookmarks.add(bookmark);
        }
        return response;
    }

    /**
     * flag selects which extra field of the response is read
     */
    private static BorrowResponse parseBasic(DocumentBuilder builder,
            byte[] bytes, String flag) {
        // Used only by parseSimple; it fills code and message, then one extra field chosen by the
        // flag. revertBook parses copy_count, borrowBook and renewBook read borrow_expire_time,
        // and any other flag, including "", reads nothing more.
        BorrowResponse response = null;
        try {
            response = new BorrowResponse();
            Document doc = builder.parse(new ByteArrayInputStream(bytes));
            response.code = Integer.parseInt(XmlBuilder.getAttribute(doc, "status",
                    "code"));
            response.message = XmlBuilder.getTextAt(doc, "status", 0);

            if ("revertBook".equals(flag))
                response.copyCount = Integer.parseInt(XmlBuilder.getTextAt(doc,
                        "copy_count", 0));
            else if ("borrowBook".equals(flag))
                response.expireTime = XmlBuilder.getTextAt(doc, "borrow_expire_time", 0);
            else if ("renewBook".equals(flag))
                response.expireTime = XmlBuilder.getTextAt(doc, "borrow_expire_time", 0);

        } catch (Exception e) {
            // The stack trace is printed and null is returned, so parseSimple callers must check
            // for null as well as the code.
            e.printStackTrace();
            response = null;
        }

        return response;
    }

    /**
     * 解析设备登陆所属信息
     */
    @SuppressWarnings("unused")
    private static LoginResult parseDeviceInfo(DocumentBuilder builder,
            byte[] bytes) throws IOException, SAXException {
        // Builds a LoginResult from an uncompressed reply; errors propagate to parseSimple rather
        // than becoming null.
        LoginResult response = new LoginResult();
        Document doc = builder.parse(new ByteArrayInputStream(bytes));
        String result = XmlBuilder.getTextAt(doc, "user_id", 0);
        // user_id is optional: when it is empty, userId keeps its default instead of parseLong
        // throwing.
        if (!StringCodec.isNullOrEmpty(result))
            response.userId = Long.parseLong(result);

        response.code = Integer.parseInt(XmlBuilder.getAttribute(doc, "status", "code"));
        response.message = XmlBuilder.getTextAt(doc, "status", 0);

        // max_device_count gets the same empty check, and its value is looked up a second time for
        // parsing.
        result = XmlBuilder.getTextAt(doc, "max_device_count", 0);
        if (!StringCodec.isNullOrEmpty(result))
            response.maxDeviceCount = Integer.parseInt(XmlBuilder.getTextAt(doc,
                    "max_device_count", 0));

        // The status code decides what else is read: the device list for INFO_VALID_DEVICE_LIST,
        // session and version details for the three register codes, and nothing for any other
        // code.
        if (response.code == ResultCode.INFO_VALID_DEVICE_LIST.getCode()) {
            NodeList nodes = doc.getElementsByTagName("device");
            // devices is assigned only on this path, so for other codes this method leaves it
            // untouched.
            response.devices = new ArrayList<CacheItem>();
            for (int i = 0; i < nodes.getLength(); i++) {
                CacheItem device = new CacheItem();
                // Each CacheItem carries device data in its generic fields: device_id as key,
                // device_type as source, os_type as hash and device_name as extra.
                device.setKey(XmlBuilder.getTextAt(doc, "device_id", i));
                device.setSource(XmlBuilder.getTextAt(doc, "device_type", i));
                device.setHash(XmlBuilder.getTextAt(doc, "os_type", i));
                device.setExtra(XmlBuilder.getTextAt(doc, "device_name", i));
                response.devices.add(device);
            }
        } else if (response.code == ResultCode.INFO_NEWDEVICE_REGISTER_SUCCESS
                .getCode()
                || response.code == ResultCode.INFO_DEVICE_ALREADY_REGISTER
                        .getCode()
                || response.code == ResultCode.INFO_OLDDEVICE_REGISTER_SUCCESS
                        .getCode()) {
            // These fields are read only for the three register codes; for any other code, key,
            // cookieId and the version fields are not set here.
            response.key = XmlBuilder.getTextAt(doc, "key", 0);
            response.cookieId = XmlBuilder.getTextAt(doc, "cookieId", 0);
            response.nickname = XmlBuilder.getTextAt(doc, "nickname", 0);
            response.phoneUrl = XmlBuilder.getTextAt(doc, "phoneUrl", 0);
            response.md5UserId = XmlBuilder.getTextAt(doc, "md5_user_id", 0);
            response.lastVersion = XmlBuilder.getTextAt(doc, "last_version", 0);
            response.description = XmlBuilder.getTextAt(doc, "description", 0);
            response.downloadUrl = XmlBuilder.getTextAt(doc, "download_url", 0);
            // Unlike user_id and max_device_count, organize_id and organize_reader_type are parsed
            // with no empty check, so a non-numeric value throws NumberFormatException out of
            // parseSimple.
            response.orgLibId = Integer.parseInt(XmlBuilder.getTextAt(doc,
                    "organize_id", 0));
            response.orgLibMode = Integer.parseInt(XmlBuilder.getTextAt(doc,
                    "organize_reader_type", 0));
        }
        return response;
    }

    /**
     * Handles the list and detail actions plus the book operations, mostly through helpers that
     * return null on any exception; among the cases, only the inline bookshelf and
     * monthPackageBook ones let errors propagate. For borrow, reserve, renew and revert, the
     * helpers here replace a non-success code with -1, while parseSimple keeps the server code for
     * the same actions.
     */
    public static synchronized BaseResponse parse(byte[] bytes, ApiAction api)
            throws IOException, ParserConfigurationException, SAXException,
            XmlPullParserException {
        BaseResponse response = null;
        DocumentBuilderFactory doc_factory = DocumentBuilderFactory
                .newInstance();
        try {
            doc_factory.setFeature(
                    "http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // feature not supported by this parser
        }
        DocumentBuilder builder = doc_factory.newDocumentBuilder();
        Document doc = null;

        // Uses the same table as parseSimple; actions mapped to numbers missing here, such as
        // login (1) or readinfo (20), return null.
        switch (apiActionSwitchTable()[api.ordinal()]) {
            case 5: // 个人图书馆
                // The status is read from the inflated document, but BookXmlParser receives the
                // original, still compressed bytes with mode 0. bookshelf stays null unless the
                // code is INFO_USER_BOOKSHELF_SUCCESS.
                response = new BookshelfResponse();
                doc = builder.parse(new InflaterInputStream(
                        new ByteArrayInputStream(bytes), new Inflater(false)));
                response.code = Integer.parseInt(XmlBuilder.getAttribute(doc, "status",
                        "code"));
                response.message = XmlBuilder.getTextAt(doc, "status", 0);
                if (response.code == ResultCode.INFO_USER_BOOKSHELF_SUCCESS
                        .getCode()) {
                    ((BookshelfResponse) response).bookshelf = new BookXmlParser(
                            bytes, 0);

                }
                break;
            case 6: // 机构书架
                response = parseOrgBookshelf(builder, bytes);
                break;
            case 7: // 图书分类
                response = parseCategories(builder, bytes);
                break;
            case 8: // borrowBook
                response = parseBorrow(builder, bytes);
                break;
            case 9: // reserveBook
                response = parseReserve(builder, bytes);
                break;
            case 10: // renewBook
                response = parseRenew(builder, bytes);
                break;
            case 11: // revertBook
                response = parseRevert(builder, bytes);
                break;
            case 21: // 图书商城书架
                response = parseBookStore(builder, bytes);
                break;
            case 25: // 图书详细信息
                response = parseBookDetail(builder, bytes);
                break;
            case 32: // monthPackageBook
                // monthPackageBook repeats the bookshelf handling above but checks
                // INFO_PACKAGE_BOOK_LIST_SUCCESS.
                response = new BookshelfResponse();
                doc = builder.parse(new InflaterInputStream(
                        new ByteArrayInputStream(bytes), new Inflater(false)));
                response.code = Integer.parseInt(XmlBuilder.getAttribute(doc, "status",
                        "code"));
                response.message = XmlBuilder.getTextAt(doc, "status", 0);
                if (response.code == ResultCode.INFO_PACKAGE_BOOK_LIST_SUCCESS
                        .getCode()) {
                    ((BookshelfResponse) response).bookshelf = new BookXmlParser(
                            bytes, 0);

                }
                break;
            // Case 34 is syncRecentlyRead in the table.
            case 34:
                response = parseRecentlyRead(builder, bytes);
                break;
        }

        return response;
    }

    /**
     * Inflates the reply. On INFO_USER_BOOKSHELF_SUCCESS it hands the original bytes to
     * BookXmlParser with mode 1 and replaces the server message with a fixed success text. Any
     * exception yields null.
     */
    private static BookshelfResponse parseOrgBookshelf(DocumentBuilder builder,
            byte[] bytes) {
        BookshelfResponse response = null;
        Document doc = null;
        try {
            response = new BookshelfResponse();
            doc = builder.parse(new InflaterInputStream(
                    new ByteArrayInputStream(bytes), new Inflater(false)));

            response.code = Integer.parseInt(XmlBuilder.getAttribute(doc, "status",
                    "code"));
            response.message = XmlBuilder.getTextAt(doc, "status", 0);
            if (response.code == ResultCode.INFO_USER_BOOKSHELF_SUCCESS
                    .getCode()) {
                response.bookshelf = new BookXmlParser(
                        bytes, 1);
                response.message = "机构图书馆同步成功";
            }
        } catch (Exception e) {
            e.printStackTrace();
            response = null;
        }
        return response;
    }

    /**
     * Follows the same steps as parseOrgBookshelf, including the success code and mode 1, and
     * differs only in the fixed message.
     */
    private static BookshelfResponse parseRecentlyRead(DocumentBuilder builder,
            byte[] bytes) {
        BookshelfResponse response = null;
        Document doc = null;
        try {
            response = new BookshelfResponse();
            doc = builder.parse(new InflaterInputStream(
                    new ByteArrayInputStream(bytes), new Inflater(false)));

            response.code = Integer.parseInt(XmlBuilder.getAttribute(doc, "status",
                    "code"));
            response.message = XmlBuilder.getTextAt(doc, "status", 0);
            if (response.code == ResultCode.INFO_USER_BOOKSHELF_SUCCESS
                    .getCode()) {
                response.bookshelf = new BookXmlParser(
                        bytes, 1);
                response.message = "最近阅读同步成功";
            }
        } catch (Exception e) {
            e.printStackTrace();
            response = null;
        }
        return response;
    }

    /**
     * 书城图书库
     */
    private static BookshelfResponse parseBookStore(DocumentBuilder builder,
            byte[] bytes) {
        // Checks INFO_BOOK_STORE_BOOK_LIST_SUCCESS and builds the BookXmlParser with mode 100; the
        // server message is kept.
        BookshelfResponse response = null;
        Document doc = null;
        try {
            response = new BookshelfResponse();
            doc = builder.parse(new InflaterInputStream(
                    new ByteArrayInputStream(bytes), new Inflater(false)));
            response.code = Integer.parseInt(XmlBuilder.getAttribute(doc, "status",
                    "code"));
            response.message = XmlBuilder.getTextAt(doc, "status", 0);
            if (response.code == ResultCode.INFO_BOOK_STORE_BOOK_LIST_SUCCESS
                    .getCode()) {
                response.bookshelf = new BookXmlParser(
                        bytes, 100);

            }
        } catch (Exception e) {
            e.printStackTrace();
            response = null;
        }
        return response;
    }

    /**
     * Parses an uncompressed reply and reads borrow_expire_time on INFO_BORROW_BOOK_SUCCESS. For
     * any other code it sets code to -1, so callers see every failure as -1 while message keeps
     * the server text.
     */
    private static BorrowResponse parseBorrow(DocumentBuilder builder,
            byte[] bytes) {
        BorrowResponse response = null;
        Document doc = null;
        try {
            response = new BorrowResponse();
            doc = builder.parse(new ByteArrayInputStream(bytes));
            response.code = Integer.parseInt(XmlBuilder.getAttribute(doc, "status",
                    "code"));
            response.message = XmlBuilder.getTextAt(doc, "status", 0);
            if (response.code == ResultCode.INFO_BORROW_BOOK_SUCCESS.getCode())
                response.expireTime = XmlBuilder.getTextAt(doc, "borrow_expire_time", 0);
            else
                response.code = -1;
        } catch (Exception e) {
            e.printStackTrace();
            response = null;
        }
        return response;
    }

    /**
     * Reserve has no extra field; the code is only normalised to -1 when it is not
     * INFO_RESERVE_BOOK_SUCCESS.
     */
    private static BorrowResponse parseReserve(DocumentBuilder builder,
            byte[] bytes) {
        BorrowResponse response = null;
        Document doc = null;
        try {
            response = new BorrowResponse();
            doc = builder.parse(new ByteArrayInputStream(bytes));
            response.code = Integer.parseInt(XmlBuilder.getAttribute(doc, "status",
                    "code"));
            response.message = XmlBuilder.getTextAt(doc, "status", 0);
            if (response.code != ResultCode.INFO_RESERVE_BOOK_SUCCESS.getCode())
                response.code = -1;
        } catch (Exception e) {
            e.printStackTrace();
            response = null;
        }
        return response;
    }

    /**
     * Mirrors parseBorrow, using INFO_RENEW_BOOK_SUCCESS and the same borrow_expire_time element.
     */
    private static BorrowResponse parseRenew(DocumentBuilder builder,
            byte[] bytes) {
        BorrowResponse response = null;
        Document doc = null;
        try {
            response = new BorrowResponse();
            doc = builder.parse(new ByteArrayInputStream(bytes));
            response.code = Integer.parseInt(XmlBuilder.getAttribute(doc, "status",
                    "code"));
            response.message = XmlBuilder.getTextAt(doc, "status", 0);
            if (response.code == ResultCode.INFO_RENEW_BOOK_SUCCESS.getCode())
                response.expireTime = XmlBuilder.getTextAt(doc, "borrow_expire_time", 0);
            else
                response.code = -1;
        } catch (Exception e) {
            e.printStackTrace();
            response = null;
        }
        return response;
    }

    private static BorrowResponse parseRevert(DocumentBuilder builder,
            byte[] bytes) {
        BorrowResponse response = null;
        Document doc = null;
        try {
            response = new BorrowResponse();
            doc = builder.parse(new ByteArrayInputStream(bytes));
            response.code = Integer.parseInt(XmlBuilder.getAttribute(doc, "status",
                    "code"));
            response.message = XmlBuilder.getTextAt(doc, "status", 0);
            // Only a successful revert parses copy_count; a non-numeric value there throws, and
            // the catch turns that into a null result.
            if (response.code == ResultCode.INFO_REVERT_BOOK_SUCCESS.getCode())
                response.copyCount = Integer.parseInt(XmlBuilder.getTextAt(doc,
                        "copy_count", 0));
            else
                response.code = -1;
        } catch (Exception e) {
            e.printStackTrace();
            response = null;
        }
        return response;
    }

    private static CategoryResponse parseCategories(DocumentBuilder builder,
            byte[] bytes) {
        CategoryResponse response = null;
        Document doc = null;
        try {
            response = new CategoryResponse();
            // categories is created before parsing, so a non-success code returns an empty list,
            // while any exception returns null.
            response.categories = new ArrayList();
            doc = builder.parse(new InflaterInputStream(
                    new ByteArrayInputStream(bytes), new Inflater(false)));
            response.code = Integer.parseInt(XmlBuilder.getAttribute(doc, "status",
                    "code"));
            response.message = XmlBuilder.getTextAt(doc, "status", 0);
            if (response.code == ResultCode.INFO_BOOK_CATEGORY_SUCCESS
                    .getCode()) {
                // Each category element contributes one BookCategory, with index i passed to the
                // category_id and category_name lookups.
                NodeList nodes = doc.getElementsByTagName("category");
                if (nodes.getLength() > 0) {
                    for (int i = 0; i < nodes.getLength(); i++) {
                        BookCategory category = new BookCategory();
                        category.setCode(XmlBuilder.getTextAt(doc, "category_id", i));
                        category.setName(XmlBuilder.getTextAt(doc, "category_name", i));
                        response.categories.add(category);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            response = null;
        }
        return response;
    }

    /**
     * Inflates the reply and, on INFO_BOOK_DETAIL_SUCCESS, copies the detail fields into a new
     * Book. Other codes set code to -1 and leave bookDetail null.
     */
    private static BorrowResponse parseBookDetail(DocumentBuilder builder,
            byte[] bytes) {
        BorrowResponse response = null;
        Document doc = null;
        try {
            response = new BorrowResponse();
            doc = builder.parse(new InflaterInputStream(
                    new ByteArrayInputStream(bytes), new Inflater(false)));
            response.code = Integer.parseInt(XmlBuilder.getAttribute(doc, "status",
                    "code"));
            response.message = XmlBuilder.getTextAt(doc, "status", 0);
            if (response.code == ResultCode.INFO_BOOK_DETAIL_SUCCESS.getCode()) {
                response.bookDetail = new Book();
                // 书名
                response.bookDetail.setBookName(XmlBuilder.getText(doc, "book_name", ""));
                // 摘要
                response.bookDetail.setIntroduction(XmlBuilder.getText(doc,
                        "introduction", ""));

                // Empty counts default to 0 instead of being parsed; available_copy_count goes
                // into setWordCount and complete_copy_count into setFileSize.
                if ("".equals(XmlBuilder.getText(doc, "available_copy_count", "")))
                    response.bookDetail.setWordCount(0);
                else
                    response.bookDetail.setWordCount(Integer.parseInt(XmlBuilder.getTextAt(
                            doc, "available_copy_count", 0)));

                if ("".equals(XmlBuilder.getText(doc, "complete_copy_count", "")))
                    response.bookDetail.setFileSize(0);
                else
                    response.bookDetail.setFileSize(Integer.parseInt(XmlBuilder.getText(doc,
                            "complete_copy_count", "0")));
                response.bookDetail
                        .setAuthor(XmlBuilder.getText(doc, "author", ""));
                response.bookDetail.setIsbn(XmlBuilder.getText(doc, "isbn", ""));
                response.bookDetail
                        .setAuthorIntroduction(XmlBuilder.getText(doc, "publisher", ""));
                // An empty category id becomes the string "0", stored through setOriginalTitle;
                // the publisher above is stored through setAuthorIntroduction.
                if ("".equals(XmlBuilder.getText(doc, "book_category_id", "")))
                    response.bookDetail.setOriginalTitle("0");
                else
                    response.bookDetail.setOriginalTitle(XmlBuilder.getText(doc,
                            "book_category_id", "0"));
                response.bookDetail.setCategoryName(XmlBuilder.getText(doc,
                        "book_category_name", ""));
                response.bookDetail.setPublishDate(XmlBuilder.getText(doc,
                        "publish_date", ""));
                response.bookDetail.setElectronPrice(XmlBuilder.getText(doc, "price", ""));
            } else {
                response.code = -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            response = null;
        }
        return response;
    }

    // maps each ApiAction ordinal to the case number used by the switches above
    private static int[] apiActionSwitchTable() {
        // The null check builds the table once. This method is called only from the two
        // synchronized methods, whose class lock keeps two threads from building it at the same
        // time.
        int[] table = apiActionSwitchTable;
        if (table != null)
            return table;

        // Sized to the number of ApiAction constants; entries not assigned below stay 0, which
        // matches no case in either switch.
        table = new int[ApiAction.values().length];
        // Each assignment sits in its own try, so a constant absent from ApiAction at run time
        // (NoSuchFieldError) leaves only that entry at 0.
        try {
            table[ApiAction.SyncApp.ordinal()] = 36;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            table[ApiAction.bookDetail.ordinal()] = 25;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            table[ApiAction.bookSearch.ordinal()] = 29;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            table[ApiAction.bookmark.ordinal()] = 19;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            table[ApiAction.booknote.ordinal()] = 17;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            table[ApiAction.bookshelf.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            table[ApiAction.borrowBook.ordinal()] = 8;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            table[ApiAction.buyBook.ordinal()] = 22;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            table[ApiAction.devicelogout.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            table[ApiAction.downPPT.ordinal()] = 15;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            table[ApiAction.downViedo.ordinal()] = 16;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            table[ApiAction.downloadBook.ordinal()] = 14;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            table[ApiAction.friendSearch.ordinal()] = 30;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            table[ApiAction.login.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            table[ApiAction.monthPackage.ordinal()] = 31;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            table[ApiAction.monthPackageBook.ordinal()] = 32;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            table[ApiAction.myFriends.ordinal()] = 28;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            table[ApiAction.myShare.ordinal()] = 27;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            table[ApiAction.organizeBookCategory.ordinal()] = 7;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            table[ApiAction.postDeviceInfo.ordinal()] = 33;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            table[ApiAction.ppt.ordinal()] = 12;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            table[ApiAction.rankList.ordinal()] = 24;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            table[ApiAction.readinfo.ordinal()] = 20;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            table[ApiAction.recommend.ordinal()] = 26;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            table[ApiAction.register.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            table[ApiAction.renewBook.ordinal()] = 10;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            table[ApiAction.reserveBook.ordinal()] = 9;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            // resetPwd maps to 3, which neither switch handles, so parsing its reply returns null;
            // the same holds for several other entries, such as bookmark (19) and search (23).
            table[ApiAction.resetPwd.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            table[ApiAction.revertBook.ordinal()] = 11;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            table[ApiAction.savenote.ordinal()] = 18;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            table[ApiAction.search.ordinal()] = 23;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            table[ApiAction.syncMyLibiary.ordinal()] = 35;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            table[ApiAction.syncOrgBookshelf.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            table[ApiAction.syncRecentlyRead.ordinal()] = 34;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            table[ApiAction.syncShopBookshelf.ordinal()] = 21;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            table[ApiAction.video.ordinal()] = 13;
        } catch (NoSuchFieldError ignored) {
        }

        // The cached array is stored only after every entry has been filled.
        apiActionSwitchTable = table;
        return table;
    }

}
