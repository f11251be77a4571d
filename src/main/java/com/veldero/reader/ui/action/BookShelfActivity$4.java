package com.veldero.reader.ui.action;

import com.veldero.reader.exception.BookStateException;
import com.veldero.reader.model.Book;
import com.veldero.reader.net.ReaderHelper;
import com.veldero.reader.util.DateUtils;

import java.io.File;
import java.util.Comparator;
import java.util.Date;

/**
 * Puts downloaded books ahead of the rest, then orders by the publisherName timestamp, newest
 * first.
 */
class BookShelfActivity$4
    implements Comparator
{

    final com.veldero.reader.ui.action.BookShelfActivity activity;

    BookShelfActivity$4(com.veldero.reader.ui.action.BookShelfActivity bookshelfactivity)
    {
        activity = bookshelfactivity;
    }

    public int compare(Object obj, Object obj1)
    {
        com.veldero.reader.model.Book book = (com.veldero.reader.model.Book)obj;
        com.veldero.reader.model.Book book1 = (com.veldero.reader.model.Book)obj1;
        try
        {
            int i = BookShelfActivity.bookshelf_type;
            // A book counts as downloaded when its file, named by Book.buildTbfmFileName, exists
            // in the download directory.
            String s = (new StringBuilder(String.valueOf(ReaderHelper.getDownloadDir().getAbsolutePath()))).append("/").append(Book.buildTbfmFileName(book.getBookId())).toString();
            int j = BookShelfActivity.bookshelf_type;
            String s1 = (new StringBuilder(String.valueOf(ReaderHelper.getDownloadDir().getAbsolutePath()))).append("/").append(Book.buildTbfmFileName(book1.getBookId())).toString();
            // The file check decides the order only when exactly one of the two books is on disk.
            // If both are or neither is, the date comparison below decides.
            if(new File(s).exists() && !(new File(s1)).exists())
                return -1;
            if(!(new File(s)).exists() && (new File(s1)).exists())
                return 1;
        }
        catch(BookStateException bookstateexception)
        {
            // If the download directory cannot be resolved, the order falls back to dates alone.
            bookstateexception.printStackTrace();
        }
        // An empty or null value is replaced on the Book itself with the fallback timestamp, which
        // makes it sort last.
        if(book.getPublisherName() == null || book.getPublisherName().equals(""))
            book.setPublisherName("1900-01-01 00:00:00");
        if(book1.getPublisherName() == null || book1.getPublisherName().equals(""))
            book1.setPublisherName("1900-01-01 00:00:00");
        Date date = DateUtils.parse("yyyy-MM-dd HH:mm:ss", book.getPublisherName());
        Date date1 = DateUtils.parse("yyyy-MM-dd HH:mm:ss", book1.getPublisherName());
        return date1.compareTo(date);
    }

}
