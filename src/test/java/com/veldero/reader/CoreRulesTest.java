package com.veldero.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.veldero.reader.database.BookDatabase;
import com.veldero.reader.model.Book;
import com.veldero.reader.model.StatusHolder;
import com.veldero.reader.model.UserSession;
import com.veldero.reader.net.ReaderHelper;
import com.veldero.reader.util.PinyinUtils;
import com.veldero.reader.util.StringCodec;
import com.veldero.reader.util.StringUtils;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    /** The shelf search matches a key against the pinyin of the book names. */
    @Test
    public void pinyinOfChineseKeepsOtherCharacters() {
        assertEquals("zhongguoabc", PinyinUtils.toPinyin("中国abc"));
    }

    /** Register takes a mail address as the user name. */
    @Test
    public void registerAcceptsMailAddressesOnly() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(ReaderHelper.validateEmail(context, "reader@example.com", new StatusHolder()));
        assertFalse(ReaderHelper.validateEmail(context, "reader", new StatusHolder()));
    }

    /** Register takes the password only when its repeat is the same, case and all, as login compares it. */
    @Test
    public void registerPasswordMustBeRepeatedExactly() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(ReaderHelper.validatePassword(context, "Pw2468", "Pw2468", new StatusHolder()));
        StatusHolder status = new StatusHolder();
        assertFalse(ReaderHelper.validatePassword(context, "Pw2468", "pw2468", status));
        assertEquals("两次输入的密码不一致", status.getLabel());
    }

    /** A number read from the server or an intent falls back to the default when it isn't an int. */
    @Test
    public void toIntegerGivesTheDefaultForWhatIsNoInt() {
        assertEquals(-42, StringUtils.toInteger(" -42 ", 7).intValue());
        assertEquals(7, StringUtils.toInteger("4-2", 7).intValue());
        assertEquals(7, StringUtils.toInteger("--4", 7).intValue());
        assertEquals(7, StringUtils.toInteger("99999999999", 7).intValue());
    }

    /** A UTF-8 escape at the end of a text is found. */
    @Test
    public void escapeAtTheEndIsFound() {
        assertTrue(StringCodec.hasEscapes("book%E4%B8%AD"));
        assertTrue(StringCodec.hasEscapes("%e4%b8%ad.epub"));
        assertFalse(StringCodec.hasEscapes("book.epub"));
    }

    /** An imported book (version 2) is found by its hash and its read position saved by it. */
    @Test
    public void importedBookKeepsItsHashInTheDatabase() {
        UserSession.getInstance().setUserId(7L);
        Book book = new Book();
        book.setBookId(1);
        book.setVersion(2);
        book.setFileHash("0123abcd");
        book.setLastOpenTime(7L); // the user_id column
        ArrayList<Book> books = new ArrayList<Book>();
        books.add(book);
        BookDatabase db = BookDatabase.getInstance();
        db.saveBooks(books);

        Book read = db.getBookByMd5("0123abcd");
        read.setStatus(0x030502);
        db.updateReadProgress(read);
        assertEquals(0x030502, db.getBookByMd5("0123abcd").getStatus());
    }
}
