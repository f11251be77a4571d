/*
 * Sends a real bookshelf request through HttpHelper to the url ApiUrls gives for
 * ApiAction.SyncApp, waits on the main looper for the reply and parses it with
 * BookShelfActivity.parse. The shelf helper resets the TestServer first, so each test sees the
 * library data the server starts with.
 */
package com.veldero.reader.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.veldero.reader.data.parse.BookshelfResponse;
import com.veldero.reader.model.Book;
import com.veldero.reader.ui.action.BookShelfActivity;
import com.veldero.reader.util.HttpHelper;
import com.veldero.stub.TestServer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerSettingTest {

    @Test
    public void shelfRequestReachesTheStandInThroughTheSettingAndParsesIntoBooks() throws Exception {
        BookshelfResponse response = shelf("4", "");
        assertEquals(0, response.code);
        // The library's three computer books (category 4), by title; 71125 has borrowed the Java one.
        assertEquals(3, response.items.size());
        Book android = (Book) response.items.get(0), java = (Book) response.items.get(1);
        assertEquals(1012L, android.getBookId());
        // Word count and file size are joined so that one assertion checks both.
        assertEquals("0/2", android.getWordCount() + "/" + android.getFileSize());
        assertEquals(0, android.getPageCount());
        assertEquals("Java编程入门", java.getBookName());
        assertEquals(1, java.getPageCount());
        // The Java book's source url is expected to carry the end of user 71125's loan of book
        // 1003 in the server's library.
        assertEquals(TestServer.library().loan(71125, 1003).end.toString(), java.getSourceUrl());
    }

    @Test
    public void keywordFindsATitleByItsPinyin() throws Exception {
        // An empty category means every category; the pinyin keyword matches a Chinese title.
        List<?> books = shelf("", "dengta").items;
        assertEquals(1, books.size());
        assertEquals("远方的灯塔", ((Book) books.get(0)).getBookName());
    }

    /** The first page of 71125's library shelf in a category (all: "") with a keyword, parsed. */
    private static BookshelfResponse shelf(String categoryid, String keyword) throws Exception {
        TestServer.reset();
        RequestParams params = new RequestParams();
        params.put("dispatch", "bookUpdateByOrgBak");
        params.put("userid", "71125");
        params.put("page", "1");
        params.put("categoryid", categoryid);
        params.put("orderby", "book_name");
        params.put("keyword", keyword);
        // A one-slot array lets the handler hand the reply out; only onSuccess is overridden, so a
        // failed request leaves it null.
        final String[] reply = new String[1];
        HttpHelper.post(ApiUrls.getUrl(ApiAction.SyncApp), params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                reply[0] = content;
            }
        });
        // Up to 250 rounds of 20 ms, about five seconds, idling the main looper so the handler's
        // callback can run.
        for (int i = 0; i < 250 && reply[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("no reply from the stand-in", reply[0]);
        return BookShelfActivity.parse(reply[0]);
    }
}
