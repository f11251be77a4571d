/*
 * Checks EpubKernel and FileUtils on small files made in a temporary folder. The two book tests
 * share open, which zips the given entries, points the kernel at a download folder, unpacks the
 * book and opens it; the tests then look hrefs up to spine positions, which come back as strings.
 * The third test encrypts a chapter with AES itself and reads it back through
 * FileUtils.readEncryptedFile, first with the right key and then with a wrong one.
 */
package com.veldero.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.veldero.reader.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Book-file rules the EPUB reader rests on: unpacking, href lookup, decryption. */
public class EpubRulesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void unpacksNestedEntriesAndFindsHrefsWrittenInCapitals() throws Exception {
        // Chapter names carry capitals and the toc anchor carries a #Start fragment; rows with
        // null text are folder entries.
        String[][] entries = {
                { "META-INF/", null },
                { "META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"OEBPS/content.opf\""
                        + " media-type=\"application/oebps-package+xml\"/></rootfiles></container>" },
                { "OEBPS/Text/", null },
                { "OEBPS/content.opf", "<package><manifest><item id=\"ncx\" href=\"toc.ncx\"/>"
                        + "<item id=\"c1\" href=\"Text/Chapter1.xhtml\"/><item id=\"c2\" href=\"Text/Chapter2.xhtml\"/>"
                        + "</manifest><spine toc=\"ncx\"><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>" },
                { "OEBPS/toc.ncx", "<ncx><navMap><navPoint><navLabel><text>One</text></navLabel>"
                        + "<content src=\"Text/Chapter1.xhtml#Start\"/></navPoint></navMap></ncx>" },
                { "OEBPS/Text/Chapter1.xhtml", "<html/>" },
                { "OEBPS/Text/Chapter2.xhtml", "<html/>" } };
        EpubKernel kernel = open(entries);

        // The unpacked book is expected under temp/book with the zip's nested paths kept.
        assertTrue(new File(tmp.getRoot(), "download/temp/book/OEBPS/Text/Chapter2.xhtml").isFile());
        // The toc anchor is relative to the OPF folder and carries a fragment, yet it must still
        // give spine index 0.
        assertEquals("0", kernel.getPageIndexByHref(kernel.getToc()[0].getAnchor()));
        // A path from the book's root, with OEBPS included, gives index 1.
        assertEquals("1", kernel.getPageIndexByHref("OEBPS/Text/Chapter2.xhtml"));
    }

    @Test
    public void opensABookWhoseSpineNamesNoToc() throws Exception {
        // The OPF sits at the zip's root, the spine has no toc attribute and there is no NCX at
        // all.
        EpubKernel kernel = open(new String[][] {
                { "META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"content.opf\""
                        + " media-type=\"application/oebps-package+xml\"/></rootfiles></container>" },
                { "content.opf", "<package><manifest><item id=\"c1\" href=\"chapter1.xhtml\"/></manifest>"
                        + "<spine><itemref idref=\"c1\"/></spine></package>" },
                { "chapter1.xhtml", "<html/>" } });

        assertEquals("0", kernel.getPageIndexByHref("chapter1.xhtml"));
    }

    /** Zips the entries (a null text makes a folder) as book.epub, unpacks and opens it. */
    EpubKernel open(String[][] entries) throws Exception {
        // TemporaryFolder's newFile and newFolder throw when the name already exists, so open can
        // run only once per test.
        File epub = tmp.newFile("book.epub");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(epub))) {
            for (String[] e : entries) {
                z.putNextEntry(new ZipEntry(e[0]));
                // A null text leaves the entry empty; names ending in / are folders.
                if (e[1] != null)
                    z.write(e[1].getBytes(StandardCharsets.UTF_8));
            }
        }
        File dir = tmp.newFolder("download");
        EpubKernel kernel = new EpubKernel();
        kernel.initDirs(dir.getPath(), dir.getPath() + "/temp");
        kernel.unpack(epub.getPath(), null);
        kernel.open(epub.getPath(), null);
        return kernel;
    }

    @Test
    public void aWrongKeyFailsToDecrypt() throws Exception {
        File file = tmp.newFile("chapter1.xhtml");
        // A 16-character ASCII key gives a 16-byte AES key; the cipher is built here, not by the
        // code under test.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("k7Qb3Mm7Sj4Qe3Tu".getBytes(StandardCharsets.US_ASCII), "AES"));
        Files.write(file.toPath(), cipher.doFinal("<p>河边有一家小书店</p>".getBytes(StandardCharsets.UTF_8)));

        assertEquals("<p>河边有一家小书店</p>",
                new String(FileUtils.readEncryptedFile(file.getPath(), "k7Qb3Mm7Sj4Qe3Tu"), StandardCharsets.UTF_8));
        // A different key is expected to yield null rather than an exception or garbled bytes.
        assertNull(FileUtils.readEncryptedFile(file.getPath(), "R3vN8yQe5Hs1Ua6J"));
    }
}
