package com.veldero.reader.ui.action;

import com.veldero.reader.util.DateUtils;

import java.util.Comparator;
import java.util.Date;

/**
 * Orders books by the timestamp kept in publisherName, newest first.
 */
class BookShelfActivity$2
    implements Comparator
{

    final com.veldero.reader.ui.action.BookShelfActivity activity;

    BookShelfActivity$2(com.veldero.reader.ui.action.BookShelfActivity bookshelfactivity)
    {
        activity = bookshelfactivity;
    }

    public int compare(Object obj, Object obj1)
    {
        com.veldero.reader.model.Book book = (com.veldero.reader.model.Book)obj;
        com.veldero.reader.model.Book book1 = (com.veldero.reader.model.Book)obj1;
        // A null or empty value is overwritten on the Book itself with the fixed fallback
        // timestamp. This mutates the list entries, and those books sort last.
        if(book.getPublisherName() == null || book.getPublisherName().equals(""))
            book.setPublisherName("1900-01-01 00:00:00");
        if(book1.getPublisherName() == null || book1.getPublisherName().equals(""))
            book1.setPublisherName("1900-01-01 00:00:00");
        Date date = DateUtils.parse("yyyy-MM-dd HH:mm:ss", book.getPublisherName());
        Date date1 = DateUtils.parse("yyyy-MM-dd HH:mm:ss", book1.getPublisherName());
        // The arguments are swapped to give descending order, so the later timestamp comes first.
        return date1.compareTo(date);
    }

}
