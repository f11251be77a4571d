package com.veldero.stub;

import com.veldero.reader.util.PinyinUtils;
import com.veldero.stub.Library.Book;
import com.veldero.stub.Library.Entry;
import com.veldero.stub.Library.Loan;
import com.veldero.stub.Library.ReadRecord;
import com.veldero.stub.Library.Refused;
import com.veldero.stub.Library.User;

import java.text.Collator;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The app's "SyncApp" URL (mobileJalrolix/operation.shtml) of the stand-in server: form posts with
 * a dispatch field, JSON replies in the fields the app's parsers read. Parameter names differ in
 * case by dispatch, as the app sends them.
 */
final class SyncApp extends Endpoint {

    /** Books per page of the paged lists. */
    static final int PAGE_SIZE = 5;

    @Override
    protected Reply serve(Request q) {
        Library lib = q.library;
        String dispatch = q.param("dispatch");
        try {
            switch (dispatch) {
                case "userLogin":
                    return Reply.json(login(lib, lib.user(id(q.param("userId")))));
                case "bookUpdateByOrg":
                case "bookUpdateByOrgBak": {
                    User u = lib.user(id(q.param("userid")));
                    List<Book> list = new ArrayList<>();
                    for (Book b : lib.books.values())
                        if (!b.store && b.org == u.org)
                            list.add(b);
                    return list(q, lib, u, list, true);
                }
                case "bookShopUpdateByOrg": {
                    User u = lib.user(id(q.param("userid")));
                    List<Book> list = new ArrayList<>();
                    for (Book b : lib.books.values())
                        if (b.store && lib.owning(u.id, b.id) == null)
                            list.add(b);
                    return list(q, lib, u, list, true);
                }
                case "bookUpdateByUser": {
                    User u = lib.user(id(q.param("userid")));
                    return list(q, lib, u, owned(lib, u), false);
                }
                case "getLatestReaded": {
                    User u = lib.user(id(q.param("userId")));
                    List<ReadRecord> reads = new ArrayList<>();
                    for (ReadRecord r : lib.reads)
                        if (r.user == u.id)
                            reads.add(r);
                    reads.sort(Comparator.comparing((ReadRecord r) -> r.time).reversed());
                    List<Book> list = new ArrayList<>();
                    for (ReadRecord r : reads)
                        list.add(lib.book(r.book));
                    return list(q, lib, u, list, true);
                }
                case "getBorrowing":
                case "getBorrowed": {
                    User u = lib.user(id(q.param("userId")));
                    List<Loan> loans = new ArrayList<>(dispatch.equals("getBorrowing") ? lib.loans : lib.history);
                    loans.sort(Comparator.comparing((Loan l) -> l.end));
                    if (dispatch.equals("getBorrowed"))
                        java.util.Collections.reverse(loans);
                    Set<Book> list = new LinkedHashSet<>();
                    for (Loan l : loans)
                        if (l.user == u.id && inLibrary(q, lib.book(l.book)))
                            list.add(lib.book(l.book));
                    return list(q, lib, u, new ArrayList<>(list), true);
                }
                case "getOrdering": {
                    User u = lib.user(id(q.param("userId")));
                    List<Book> list = new ArrayList<>();
                    for (Entry e : lib.reservations)
                        if (e.user == u.id && inLibrary(q, lib.book(e.book)))
                            list.add(lib.book(e.book));
                    return list(q, lib, u, list, true);
                }
                case "getBookClassList":
                    return Reply.json(categories(q, lib, lib.user(id(q.param("userid")))));
                case "borrowBooksBak": {
                    Loan l = lib.borrow(lib.user(id(q.param("userid"))), lib.book(id(q.param("bookid"))));
                    return Reply.json(Json.obj("borrowStatus", "0", "msg", "借阅成功", "endTime", Library.DATE.format(l.end)));
                }
                case "restartBooksBak": {
                    Loan l = lib.renew(lib.user(id(q.param("userid"))), lib.book(id(q.param("bookid"))));
                    return Reply.json(Json.obj("restartStatus", "0", "msg", "续借成功", "restartEndTime", Library.DATE.format(l.end)));
                }
                case "returnBooksBak": {
                    int free = lib.giveBack(lib.user(id(q.param("userid"))), lib.book(id(q.param("bookid"))));
                    return Reply.json(Json.obj("resultStatus", "0", "msg", "归还成功", "ableCopies", free));
                }
                case "reserveBooksBak":
                    lib.reserve(lib.user(id(q.param("userid"))), lib.book(id(q.param("bookid"))));
                    return Reply.json(Json.obj("resultStatus", "0", "msg", "预约成功"));
                case "downloadBookShop": {
                    User u = lib.user(id(q.param("userid")));
                    lib.buy(u, lib.book(id(q.param("bookid"))));
                    return Reply.json(Json.obj("resultStatus", "0", "msg", "购买成功"));
                }
                case "getBookInfo":
                    return Reply.json(detail(lib, lib.user(id(q.param("userid"))), lib.book(id(q.param("bookid")))));
                case "readinfosync": {
                    User u = lib.user(id(q.param("userId")));
                    lib.readTo(u, lib.book(id(q.param("bookId"))), Integer.parseInt(q.param("lastReadPage")));
                    return Reply.json(Json.obj("resultStatus", "0", "msg", ""));
                }
                default:
                    throw new Refused("未知的请求");
            }
        } catch (Refused e) {
            return Reply.json(Json.obj(dispatch.equals("userLogin") ? "loginState" : "resultStatus", "1", "msg", e.getMessage()));
        } catch (NumberFormatException e) {
            return Reply.json(Json.obj(dispatch.equals("userLogin") ? "loginState" : "resultStatus", "1", "msg", "参数错误"));
        }
    }

    /** A user or book id as the app sends it; anything else is no such id. */
    private static long id(String s) {
        return s.matches("\\d{1,18}") ? Long.parseLong(s) : -1;
    }

    /** The libId filter of the loan lists: books of that library ("" = any). */
    private static boolean inLibrary(Request q, Book b) {
        return q.param("libId").isEmpty() || String.valueOf(b.org).equals(q.param("libId"));
    }

    private static List<Book> owned(Library lib, User u) throws Refused {
        List<Book> list = new ArrayList<>();
        for (Entry e : lib.owned)
            if (e.user == u.id)
                list.add(lib.book(e.book));
        return list;
    }

    private static Map<String, Object> login(Library lib, User u) {
        Map<String, Object> m = Json.obj("loginState", "0", "msg", "登录成功", "userName", u.name, "userPass", u.pass,
                "nickname", u.nickname, "orgLibId", u.org, "orgLibMode", lib.orgs.get(u.org).mode,
                "childLoginState", u.child == 0 ? "1" : "0");
        if (u.child != 0) {
            m.put("childUserid", u.child);
            m.put("childOrgLibId", lib.users.get(u.child).org);
        }
        return m;
    }

    /**
     * Filters a list by categoryid and keyword (in the title, the author or the title's pinyin as the app
     * spells it), orders it by orderby and cuts out the page asked for.
     */
    private static Reply list(Request q, Library lib, User u, List<Book> books, boolean paged) {
        String cat = q.param("categoryid"), key = q.param("keyword").toLowerCase(Locale.ROOT);
        List<Book> list = new ArrayList<>();
        for (Book b : books)
            if ((cat.isEmpty() || cat.equals(b.category))
                    && (key.isEmpty() || (b.title + "\n" + b.author + "\n" + PinyinUtils.toPinyin(b.title))
                            .toLowerCase(Locale.ROOT).contains(key)))
                list.add(b);
        switch (q.param("orderby")) {
            case "book_name":
                Collator c = Collator.getInstance(Locale.CHINA);
                list.sort((a, b) -> c.compare(a.title, b.title));
                break;
            case "last_read_time":
                list.sort(Comparator.comparing((Book b) -> readTime(lib, u, b), Comparator.reverseOrder()));
                break;
            case "new":
                list.sort(Comparator.comparing((Book b) -> b.created).reversed());
                break;
            case "hot":
                list.sort(Comparator.comparingInt((Book b) -> b.hot).reversed());
                break;
        }
        if (paged) {
            int page = Math.max(1, (int) Math.min(id(q.param("page")), 100000));
            int from = Math.min(list.size(), (page - 1) * PAGE_SIZE);
            list = list.subList(from, Math.min(list.size(), from + PAGE_SIZE));
        }
        List<Object> rows = new ArrayList<>();
        for (Book b : list)
            rows.add(row(lib, u, b));
        return Reply.json(Json.obj("resultStatus", "0", "msg", "", "BookArray", rows));
    }

    private static LocalDateTime readTime(Library lib, User u, Book b) {
        ReadRecord r = lib.read(u.id, b.id);
        return r == null ? LocalDateTime.MIN : r.time;
    }

    /** One book of a list, in the fields BookShelfActivity.parse reads. */
    private static Map<String, Object> row(Library lib, User u, Book b) {
        ReadRecord r = lib.read(u.id, b.id);
        Loan l = lib.loan(u.id, b.id);
        Library.Category c = lib.categories.get(b.category);
        return Json.obj("bookid", b.id, "title", b.title, "author", b.author, "publisher", b.publisher,
                "pagecount", b.pages, "last_read_page", r == null ? 0 : r.page,
                "last_read_time", r == null ? "" : Library.TIME.format(r.time),
                "book_category_name", c == null ? "" : c.name,
                "copies", b.store ? "" : String.valueOf(b.copies),
                "ableCopies", b.store ? "" : String.valueOf(lib.freeCopies(b)),
                "create_datetime", b.created, "borrowingFalg", String.valueOf(l != null),
                "endTime", l == null ? "" : Library.DATE.format(l.end),
                "ebookNowPrice", b.store ? b.price.toPlainString() : "");
    }

    /** The categories of one shelf (channel) with the number of its books in each. */
    private static Map<String, Object> categories(Request q, Library lib, User u) throws Refused {
        List<Book> books = new ArrayList<>();
        String channel = q.param("channel");
        for (Book b : lib.books.values()) {
            boolean in;
            switch (channel) {
                case "0": in = lib.owning(u.id, b.id) != null; break;
                case "2": in = !b.store && inLibrary(q, b); break;
                case "3": in = b.store && lib.owning(u.id, b.id) == null; break;
                case "4": in = lib.loan(u.id, b.id) != null; break;
                case "5": in = lib.read(u.id, b.id) != null || returned(lib, u, b); break;
                case "6": in = lib.reservation(u.id, b.id) != null; break;
                default: throw new Refused("未知的书架");
            }
            if (in)
                books.add(b);
        }
        Map<String, Integer> counts = new TreeMap<>();
        for (Book b : books)
            counts.merge(b.category, 1, Integer::sum);
        List<Object> rows = new ArrayList<>();
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            Library.Category c = lib.categories.get(e.getKey());
            rows.add(Json.obj("code", e.getKey(), "name", c == null ? "" : c.name, "bookNum", e.getValue()));
        }
        return Json.obj("resultStatus", "0", "msg", "", "BookClassArray", rows);
    }

    private static boolean returned(Library lib, User u, Book b) {
        for (Loan l : lib.history)
            if (l.user == u.id && l.book == b.id)
                return true;
        return false;
    }

    /** getBookInfo, in the fields BookShelfListViewAdapter.parse reads. */
    private static Map<String, Object> detail(Library lib, User u, Book b) {
        Library.Category c = lib.categories.get(b.category);
        return Json.obj("resultStatus", "0", "msg", "", "title", b.title, "author", b.author, "issuedate", b.issued,
                "realisbn", b.isbn, "code", b.category, "name", c == null ? "" : c.name, "publisher", b.publisher,
                "bookPrice", b.store ? b.price.toPlainString() : "", "bookdes", b.des,
                "ableCopies", b.store ? 0 : lib.freeCopies(b));
    }
}
