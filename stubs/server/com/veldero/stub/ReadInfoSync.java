package com.veldero.stub;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Iterator;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * client/readinfosync.html of the stand-in server: keeps a user's reading position and bookmarks
 * of a book. Request (zlib XML, as the app's BookOrderApi sends it): user_id, book_id,
 * last_page_number, last_read_time and the local bookmarks (bookmark_id, title, page_no, note,
 * anchor, method A/U/D, date_time). Bookmarks are kept one a page: D removes the page's bookmark,
 * A/U adds or updates it. Reply (zlib XML): status 428 (429 for an unknown user or book), bookid,
 * last_page_number, last_read_time and every bookmark the server keeps for the book.
 */
public final class ReadInfoSync extends Endpoint {

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    @Override
    protected Reply serve(Request request) throws IOException {
        Library library = request.library;
        Document doc = BookDownload.xml(new InflaterInputStream(new ByteArrayInputStream(request.body)).readAllBytes());
        Library.User user = library.users.get(BookDownload.number(doc, "user_id"));
        Library.Book book = library.books.get(BookDownload.number(doc, "book_id"));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root>");
        if (user == null || book == null) {
            xml.append("<status code=\"429\">阅读记录同步失败</status><bookid>0</bookid><last_page_number>0</last_page_number>");
            return reply(xml);
        }
        Library.ReadRecord read = library.readTo(user, book, (int) BookDownload.number(doc, "last_page_number"));
        NodeList marks = doc.getElementsByTagName("bookmark");
        for (int i = 0; i < marks.getLength(); i++) {
            Element m = (Element) marks.item(i);
            int page = Integer.parseInt(field(m, "page_no"));
            Library.Bookmark kept = null;
            for (Iterator<Library.Bookmark> it = read.bookmarks.iterator(); it.hasNext(); ) {
                Library.Bookmark b = it.next();
                if (b.pageNo == page) {
                    kept = b;
                    if ("D".equals(field(m, "method")))
                        it.remove();
                }
            }
            if ("D".equals(field(m, "method")))
                continue;
            if (kept == null) {
                kept = new Library.Bookmark();
                kept.id = nextId(library);
                kept.pageNo = page;
                read.bookmarks.add(kept);
            }
            kept.title = field(m, "title");
            kept.note = field(m, "note");
            kept.anchor = field(m, "anchor").isEmpty() ? 0 : Long.parseLong(field(m, "anchor"));
            kept.time = LocalDateTime.now();
        }
        xml.append("<status code=\"428\">阅读记录同步成功</status>");
        xml.append("<bookid>").append(book.id).append("</bookid>");
        xml.append("<last_page_number>").append(read.page).append("</last_page_number>");
        xml.append("<last_read_time>").append(read.time.format(STAMP)).append("</last_read_time>");
        for (Library.Bookmark b : read.bookmarks) {
            xml.append("<bookmark><bookmark_id>").append(b.id).append("</bookmark_id><title>").append(escape(b.title))
                    .append("</title><page_no>").append(b.pageNo).append("</page_no><note>").append(escape(b.note))
                    .append("</note><anchor>").append(b.anchor).append("</anchor><date_time>").append(b.time.format(STAMP))
                    .append("</date_time></bookmark>");
        }
        return reply(xml);
    }

    private static Reply reply(StringBuilder xml) throws IOException {
        xml.append("</root>");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(out, new Deflater(9))) {
            z.write(xml.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new Reply(200, "application/octet-stream", out.toByteArray());
    }

    private static String field(Element e, String tag) {
        NodeList list = e.getElementsByTagName(tag);
        return list.getLength() == 0 ? "" : list.item(0).getTextContent().trim();
    }

    private static long nextId(Library library) {
        long id = 0;
        for (Library.ReadRecord r : library.reads)
            for (Library.Bookmark b : r.bookmarks)
                id = Math.max(id, b.id);
        return id + 1;
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
