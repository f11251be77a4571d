package com.veldero.reader.ui.action;

import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Orders books by name, case-insensitively, using Chinese-locale collation.
 */
class BookShelfActivity$3
    implements Comparator
{

    final com.veldero.reader.ui.action.BookShelfActivity activity;
    RuleBasedCollator collator;

    BookShelfActivity$3(com.veldero.reader.ui.action.BookShelfActivity bookshelfactivity)
    {
        activity = bookshelfactivity;
        // The collator is built once per comparator instance, not on every compare call.
        collator = (RuleBasedCollator)Collator.getInstance(Locale.CHINA);
    }

    public int compare(Object obj, Object obj1)
    {
        com.veldero.reader.model.Book book = (com.veldero.reader.model.Book)obj;
        com.veldero.reader.model.Book book1 = (com.veldero.reader.model.Book)obj1;
        // Both names are lowercased with the default locale before collation. getBookName must not
        // return null.
        String s = book.getBookName().toLowerCase();
        String s1 = book1.getBookName().toLowerCase();
        return collator.compare(s, s1);
    }
}
