package com.veldero.stub;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * client/bookdownload.html of the stand-in server: the book file a user may read, as the .tbfm
 * container the app's CatalogReader reads, after the status "305".
 * <p>
 * Request (XML, as the app's BookOrderApi sends it): user_id, book_id, device_id and down_location
 * (bytes the app already holds; the reply continues from there). Refusals are a bare status:
 * 205 the device is not one the user logged in with, 207 the book does not exist or the user may
 * not read it (library book not on loan in a borrowing library, store book not bought).
 * <p>
 * Container: bytes 2-3 the format (LE u16, 4137 EPUB, 0 PDF), byte 5 the number of index entries,
 * from byte 6 the 9-byte entries (key u8, offset u32 LE, length u32 LE): position 0 key 1 the title
 * (UTF-8), position 1 key 2 the zlib table of contents, position 2 key 3 the book.
 * <p>
 * DRM: a PDF is encrypted whole with AES-128/ECB/PKCS5Padding, key = MD5(UTF-8(device id + md5
 * user id)); in an EPUB each (X)HTML file is encrypted with AES/ECB/PKCS5Padding keyed by the
 * bytes of the user's login key.
 */
public final class BookDownload extends Endpoint {

    @Override
    protected Reply serve(Request request) throws IOException {
        Library library = request.library;
        Document doc = xml(request.body);
        Library.User user = library.users.get(number(doc, "user_id"));
        Library.Book book = library.books.get(number(doc, "book_id"));
        String device = text(doc, "device_id");
        if (user == null || !knows(user, device))
            return status("205");
        if (book == null || !mayRead(library, user, book))
            return status("207");
        byte[] container = container(library, user, device, book);
        int offset = (int) Math.min(Math.max(number(doc, "down_location"), 0), container.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("305".getBytes(StandardCharsets.US_ASCII));
        out.write(container, offset, container.length - offset);
        return new Reply(200, "application/octet-stream", out.toByteArray());
    }

    private static Reply status(String code) {
        return new Reply(200, "application/octet-stream", code.getBytes(StandardCharsets.US_ASCII));
    }

    private static boolean knows(Library.User user, String device) {
        for (Library.Device d : user.devices)
            if (d.id.equals(device))
                return true;
        return false;
    }

    private static boolean mayRead(Library library, Library.User user, Library.Book book) {
        if (book.store)
            return library.owning(user.id, book.id) != null;
        if (book.org != user.org)
            return false;
        Library.Org org = library.orgs.get(book.org);
        return org == null || org.mode != 1 || library.loan(user.id, book.id) != null
                || (user.child != 0 && library.loan(user.child, book.id) != null);
    }

    /** The .tbfm container of the book, encrypted for this user and device. */
    static byte[] container(Library library, Library.User user, String device, Library.Book book) throws IOException {
        File file = library.file(book);
        boolean epub = !file.getName().toLowerCase().endsWith(".pdf");
        byte[] title = book.title.getBytes(StandardCharsets.UTF_8);
        byte[] toc;
        byte[] body;
        try {
            if (epub) {
                Map<String, byte[]> entries = epubEntries(file);
                toc = epubToc(entries);
                body = epubBody(entries, user.key.getBytes(StandardCharsets.US_ASCII));
            } else {
                toc = pdfToc(book.pages);
                byte[] key = MessageDigest.getInstance("MD5").digest((device + user.md5).getBytes(StandardCharsets.UTF_8));
                body = aes(key, Files.readAllBytes(file.toPath()));
            }
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        byte[][] blocks = { title, toc, body };
        int[] keys = { 1, 2, 3 };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int format = epub ? 4137 : 0;
        out.write(new byte[] { 'T', 'B', (byte) format, (byte) (format >> 8), 0, (byte) blocks.length });
        int offset = 6 + 9 * blocks.length;
        for (int i = 0; i < blocks.length; i++) {
            out.write(keys[i]);
            le(out, offset, 4);
            le(out, blocks[i].length, 4);
            offset += blocks[i].length;
        }
        for (byte[] block : blocks)
            out.write(block);
        return out.toByteArray();
    }

    private static void le(ByteArrayOutputStream out, int value, int size) {
        for (int i = 0; i < size; i++)
            out.write(value >> (8 * i));
    }

    private static byte[] aes(byte[] key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }

    private static byte[] deflate(ByteArrayOutputStream toc) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(out, new Deflater(9))) {
            z.write(toc.toByteArray());
        }
        return out.toByteArray();
    }

    /** Version-1 table of contents (PDF): u32 count, then u16 page, u8 depth, title ending in 0. */
    private static byte[] pdfToc(int pages) throws IOException {
        ByteArrayOutputStream toc = new ByteArrayOutputStream();
        le(toc, pages, 4);
        for (int page = 1; page <= pages; page++) {
            le(toc, page, 2);
            toc.write(0);
            toc.write(("第" + page + "页").getBytes(StandardCharsets.UTF_8));
            toc.write(0);
        }
        return deflate(toc);
    }

    /** The files of an EPUB folder or .epub archive, by path inside the book. */
    private static Map<String, byte[]> epubEntries(File file) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        if (file.isDirectory()) {
            List<File> files = new ArrayList<>();
            collect(file, files);
            String root = file.getPath() + File.separator;
            for (File f : files)
                entries.put(f.getPath().substring(root.length()).replace(File.separatorChar, '/'), Files.readAllBytes(f.toPath()));
        } else {
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(Files.readAllBytes(file.toPath())))) {
                for (ZipEntry e; (e = zip.getNextEntry()) != null; )
                    if (!e.isDirectory())
                        entries.put(e.getName(), zip.readAllBytes());
            }
        }
        return entries;
    }

    private static void collect(File dir, List<File> files) {
        File[] list = dir.listFiles();
        Arrays.sort(list);
        for (File f : list) {
            if (f.isDirectory())
                collect(f, files);
            else
                files.add(f);
        }
    }

    /** The EPUB again as a zip (mimetype first), each (X)HTML file encrypted with the login key. */
    private static byte[] epubBody(Map<String, byte[]> entries, byte[] key) throws IOException, GeneralSecurityException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            List<String> names = new ArrayList<>(entries.keySet());
            if (names.remove("mimetype"))
                names.add(0, "mimetype");
            for (String name : names) {
                byte[] data = entries.get(name);
                if (name.matches("(?i).*\\.x?html?$"))
                    data = aes(key, data);
                zip.putNextEntry(new ZipEntry(name));
                zip.write(data);
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    /**
     * Version-2 table of contents (EPUB) from the book's NCX: u32 count, then per navPoint u16 page
     * (its order), u8 depth, u16 length + title, u16 length + href, one pad byte.
     */
    private static byte[] epubToc(Map<String, byte[]> entries) throws IOException {
        List<String[]> points = new ArrayList<>();
        List<Integer> depths = new ArrayList<>();
        for (Map.Entry<String, byte[]> e : entries.entrySet()) {
            if (!e.getKey().toLowerCase().endsWith(".ncx"))
                continue;
            NodeList nav = xml(e.getValue()).getElementsByTagName("navPoint");
            for (int i = 0; i < nav.getLength(); i++) {
                Element p = (Element) nav.item(i);
                String label = p.getElementsByTagName("text").item(0).getTextContent().trim();
                String src = ((Element) p.getElementsByTagName("content").item(0)).getAttribute("src");
                int depth = 0;
                for (Node n = p.getParentNode(); n != null; n = n.getParentNode())
                    if ("navPoint".equals(n.getNodeName()))
                        depth++;
                points.add(new String[] { label, src });
                depths.add(depth);
            }
        }
        ByteArrayOutputStream toc = new ByteArrayOutputStream();
        le(toc, points.size(), 4);
        for (int i = 0; i < points.size(); i++) {
            le(toc, i + 1, 2);
            toc.write(depths.get(i));
            for (String s : points.get(i)) {
                byte[] b = s.getBytes(StandardCharsets.UTF_8);
                le(toc, b.length, 2);
                toc.write(b);
            }
            toc.write(0);
        }
        return deflate(toc);
    }

    static Document xml(byte[] bytes) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", false);
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            return factory.newDocumentBuilder().parse(new ByteArrayInputStream(bytes));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    static String text(Document doc, String tag) {
        NodeList list = doc.getElementsByTagName(tag);
        return list.getLength() == 0 ? "" : list.item(0).getTextContent().trim();
    }

    static long number(Document doc, String tag) {
        String s = text(doc, tag);
        return s.isEmpty() ? 0 : Long.parseLong(s);
    }
}
