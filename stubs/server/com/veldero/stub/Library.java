package com.veldero.stub;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The data of the stand-in library server ({@link LibraryServer}): loaded from the plain data file
 * (stubs/server/library-data.txt, format described at its top) and changed by the requests. The
 * endpoints read and change it while holding the server's lock ({@link Endpoint}).
 */
public final class Library {

    public static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    public static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** A refused operation; its message is the one the app shows. */
    public static final class Refused extends Exception {
        public Refused(String msg) {
            super(msg);
        }
    }

    /** One line of the data file; keys a kind does not know stay in attrs. */
    public static class Record {
        public final Map<String, String> attrs = new LinkedHashMap<>();

        public String get(String key) {
            String v = attrs.get(key);
            return v == null ? "" : v;
        }

        long num(String key) {
            return get(key).isEmpty() ? 0 : Long.parseLong(get(key));
        }
    }

    public static final class Org extends Record {
        public long id;
        public String name;
        public int mode, loanDays, renewDays;
    }

    public static final class User extends Record {
        public long id, org, child;
        public String name, pass, nickname, key, md5;
        public int deviceLimit;
        public BigDecimal coins;
        /** Devices seen for this user (filled by the login endpoints). */
        public final List<Device> devices = new ArrayList<>();
    }

    public static final class Device {
        public String id, type, os, name;
    }

    public static final class Category extends Record {
        public String code, name;
    }

    public static final class Book extends Record {
        public long id, org;
        public boolean store;
        public String title, author, publisher, category, created, issued, isbn, des, file;
        public int pages, copies, hot;
        public BigDecimal price;
    }

    /** A current loan (in loans) or a returned one (in history, end = day of return). */
    public static final class Loan extends Record {
        public long user, book;
        public LocalDate start, end;
    }

    /** A reservation or a book in a personal bookcase. */
    public static final class Entry extends Record {
        public long user, book;
        public LocalDateTime time;
    }

    public static final class ReadRecord extends Record {
        public long user, book;
        public int page;
        public LocalDateTime time;
        public final List<Bookmark> bookmarks = new ArrayList<>();
    }

    public static final class Bookmark {
        public long id, anchor;
        public int pageNo;
        public String title, note;
        public LocalDateTime time;
    }

    /** The folder of the data file; book files are named relative to it. */
    public final File dir;
    public final Map<Long, Org> orgs = new LinkedHashMap<>();
    public final Map<Long, User> users = new LinkedHashMap<>();
    public final Map<String, Category> categories = new LinkedHashMap<>();
    public final Map<Long, Book> books = new LinkedHashMap<>();
    public final List<Loan> loans = new ArrayList<>();
    public final List<Loan> history = new ArrayList<>();
    public final List<Entry> reservations = new ArrayList<>();
    public final List<ReadRecord> reads = new ArrayList<>();
    public final List<Entry> owned = new ArrayList<>();

    public Library(File dataFile) throws IOException {
        dir = dataFile.getAbsoluteFile().getParentFile();
        for (String line : Files.readAllLines(dataFile.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            String[] parts = line.split("\\|");
            Map<String, String> a = new HashMap<>();
            for (int i = 1; i < parts.length; i++) {
                int eq = parts[i].indexOf('=');
                a.put(parts[i].substring(0, eq), parts[i].substring(eq + 1));
            }
            load(parts[0], a);
        }
    }

    private void load(String kind, Map<String, String> a) {
        switch (kind) {
            case "org": {
                Org o = fill(new Org(), a);
                o.id = o.num("id");
                o.name = o.get("name");
                o.mode = (int) o.num("mode");
                o.loanDays = (int) o.num("loandays");
                o.renewDays = (int) o.num("renewdays");
                orgs.put(o.id, o);
                break;
            }
            case "user": {
                User u = fill(new User(), a);
                u.id = u.num("id");
                u.name = u.get("name");
                u.pass = u.get("pass");
                u.nickname = u.get("nickname");
                u.key = u.get("key");
                u.md5 = u.get("md5");
                u.deviceLimit = (int) u.num("devices");
                u.org = u.num("org");
                u.coins = new BigDecimal(u.get("coins").isEmpty() ? "0" : u.get("coins"));
                u.child = u.num("child");
                users.put(u.id, u);
                break;
            }
            case "category": {
                Category c = fill(new Category(), a);
                c.code = c.get("code");
                c.name = c.get("name");
                categories.put(c.code, c);
                break;
            }
            case "book": {
                Book b = fill(new Book(), a);
                b.id = b.num("id");
                b.store = "store".equals(b.get("shelf"));
                b.org = b.num("org");
                b.title = b.get("title");
                b.author = b.get("author");
                b.publisher = b.get("publisher");
                b.category = b.get("category");
                b.pages = (int) b.num("pages");
                b.created = b.get("created");
                b.issued = b.get("issued");
                b.isbn = b.get("isbn");
                b.des = b.get("des");
                b.file = b.get("file");
                b.copies = (int) b.num("copies");
                b.hot = (int) b.num("hot");
                b.price = new BigDecimal(b.get("price").isEmpty() ? "0" : b.get("price"));
                books.put(b.id, b);
                break;
            }
            case "loan":
            case "history": {
                Loan l = fill(new Loan(), a);
                l.user = l.num("user");
                l.book = l.num("book");
                l.start = date(l.get("start"));
                l.end = date(l.get("end"));
                (kind.equals("loan") ? loans : history).add(l);
                break;
            }
            case "reserve":
            case "own": {
                Entry e = fill(new Entry(), a);
                e.user = e.num("user");
                e.book = e.num("book");
                e.time = time(e.get("time"));
                (kind.equals("own") ? owned : reservations).add(e);
                break;
            }
            case "read": {
                ReadRecord r = fill(new ReadRecord(), a);
                r.user = r.num("user");
                r.book = r.num("book");
                r.page = (int) r.num("page");
                r.time = time(r.get("time"));
                reads.add(r);
                break;
            }
            default:
                throw new IllegalArgumentException("unknown record kind: " + kind);
        }
    }

    private static <T extends Record> T fill(T r, Map<String, String> a) {
        r.attrs.putAll(a);
        return r;
    }

    /** yyyy-MM-dd, or "+N"/"-N" days from today. */
    static LocalDate date(String s) {
        if (s.startsWith("+") || s.startsWith("-"))
            return LocalDate.now().plusDays(Long.parseLong(s.split(" ")[0]));
        return LocalDate.parse(s, DATE);
    }

    /** yyyy-MM-dd HH:mm:ss, or "-N HH:mm:ss" (days from today at that time). */
    static LocalDateTime time(String s) {
        if (s.startsWith("+") || s.startsWith("-")) {
            String[] p = s.split(" ");
            return date(p[0]).atTime(p.length > 1 ? LocalTime.parse(p[1]) : LocalTime.of(9, 0));
        }
        return LocalDateTime.parse(s, TIME);
    }

    // ---- queries ----

    public User user(long id) throws Refused {
        User u = users.get(id);
        if (u == null)
            throw new Refused("用户不存在");
        return u;
    }

    public Book book(long id) throws Refused {
        Book b = books.get(id);
        if (b == null)
            throw new Refused("图书不存在");
        return b;
    }

    public User userByName(String name) {
        for (User u : users.values())
            if (u.name.equals(name))
                return u;
        return null;
    }

    public File file(Book b) {
        return new File(dir, b.file);
    }

    public Loan loan(long user, long book) {
        for (Loan l : loans)
            if (l.user == user && l.book == book)
                return l;
        return null;
    }

    public int freeCopies(Book b) {
        int n = b.copies;
        for (Loan l : loans)
            if (l.book == b.id)
                n--;
        return n;
    }

    public Entry reservation(long user, long book) {
        return find(reservations, user, book);
    }

    public Entry owning(long user, long book) {
        return find(owned, user, book);
    }

    private static Entry find(List<Entry> list, long user, long book) {
        for (Entry e : list)
            if (e.user == user && e.book == book)
                return e;
        return null;
    }

    public ReadRecord read(long user, long book) {
        for (ReadRecord r : reads)
            if (r.user == user && r.book == book)
                return r;
        return null;
    }

    // ---- operations ----

    private Book libraryBook(User u, Book b) throws Refused {
        if (b.store || b.org != u.org)
            throw new Refused("该书不是本馆馆藏");
        return b;
    }

    public Loan borrow(User u, Book b) throws Refused {
        libraryBook(u, b);
        if (loan(u.id, b.id) != null)
            throw new Refused("您已借阅该书");
        if (freeCopies(b) <= 0)
            throw new Refused("该书已无可借副本");
        Loan l = new Loan();
        l.user = u.id;
        l.book = b.id;
        l.start = LocalDate.now();
        l.end = l.start.plusDays(orgs.get(u.org).loanDays);
        loans.add(l);
        reservations.remove(reservation(u.id, b.id));
        return l;
    }

    public Loan renew(User u, Book b) throws Refused {
        Loan l = loan(u.id, b.id);
        if (l == null)
            throw new Refused("您未借阅该书");
        l.end = l.end.plusDays(orgs.get(u.org).renewDays);
        return l;
    }

    /** Returns the copy; gives the free copies after the return. */
    public int giveBack(User u, Book b) throws Refused {
        Loan l = loan(u.id, b.id);
        if (l == null)
            throw new Refused("您未借阅该书");
        loans.remove(l);
        l.end = LocalDate.now();
        history.add(l);
        return freeCopies(b);
    }

    public Entry reserve(User u, Book b) throws Refused {
        libraryBook(u, b);
        if (loan(u.id, b.id) != null)
            throw new Refused("您已借阅该书");
        if (reservation(u.id, b.id) != null)
            throw new Refused("您已预约该书");
        if (freeCopies(b) > 0)
            throw new Refused("该书尚有可借副本，请直接借阅");
        return add(reservations, u, b);
    }

    public Entry buy(User u, Book b) throws Refused {
        if (!b.store)
            throw new Refused("该书不在书城出售");
        if (owning(u.id, b.id) != null)
            throw new Refused("您已购买该书");
        if (u.coins.compareTo(b.price) < 0)
            throw new Refused("E币余额不足");
        u.coins = u.coins.subtract(b.price);
        b.hot++;
        return add(owned, u, b);
    }

    private static Entry add(List<Entry> list, User u, Book b) {
        Entry e = new Entry();
        e.user = u.id;
        e.book = b.id;
        e.time = LocalDateTime.now();
        list.add(e);
        return e;
    }

    /** Stores the reading position (and time) of a user in a book. */
    public ReadRecord readTo(User u, Book b, int page) {
        ReadRecord r = read(u.id, b.id);
        if (r == null) {
            r = new ReadRecord();
            r.user = u.id;
            r.book = b.id;
            reads.add(r);
        }
        r.page = page;
        r.time = LocalDateTime.now();
        return r;
    }
}
