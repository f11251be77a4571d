/*
 * Robolectric tests of the download manager and its screens, run against TestServer serving a
 * cover image. Each test starts with the server reset and the manager emptied of finished and
 * unfinished tasks. startDownload opens DownloadTestActivity on the cover url and taps start.
 * await then waits until a condition is true or a lambda yields a non-null value, which it
 * returns. The tests cover the message log, a task moving between lists, edit mode, deleting,
 * opening, and a failed download.
 */
package com.garsaria.download2;

import static com.veldero.stub.TestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.veldero.ah2.R;
import com.veldero.stub.TestServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The download manager screens and their rules, downloading a cover of the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private DownloadManager manager;

    @Before
    public void noTasks() {
        // The manager comes from getInstance, so earlier tests' tasks would remain. getTasks(true)
        // is the finished list and getTasks(false) the unfinished one, as the tests below use
        // them.
        TestServer.reset();
        manager = DownloadManager.getInstance(RuntimeEnvironment.getApplication());
        for (DownloadTask t : manager.getTasks(true))
            manager.deleteTask(t);
        for (DownloadTask t : manager.getTasks(false))
            manager.deleteTask(t);
    }


    /** Opens the test screen on a cover's url and taps its start button. */
    static DownloadTestActivity startDownload() {
        // The downloaded file takes the url's last segment, small.png, as the messages show.
        Uri cover = Uri.parse(TestServer.start().url() + "/bookdoc/1-10000/1001/cover/small.png");
        // The intent's data carries the url into the screen; setup runs create, start and resume.
        DownloadTestActivity a = Robolectric.buildActivity(DownloadTestActivity.class,
                new Intent(Intent.ACTION_VIEW, cover)).setup().get();
        a.findViewById(R.id.download_test_start).performClick();
        return a;
    }

    /** A finished download shown on the list screen. */
    DownloadListActivity listWithDownloaded() throws Exception {
        startDownload();
        // The list screen is built only after a finished task exists, so it shows in the
        // downloaded list.
        await(() -> !manager.getTasks(true).isEmpty());
        DownloadListActivity a = Robolectric.buildActivity(DownloadListActivity.class).setup().get();
        // Running posted main-thread work creates the list rows that getChildAt reads.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    @Test
    public void testScreenDownloadsAndShowsMessages() throws Exception {
        DownloadTestActivity a = startDownload();
        TextView messages = a.findViewById(R.id.download_test_messages);
        await(() -> messages.getText().toString().contains("下载完成：small.png"));
        // The start message comes before the completion message.
        assertTrue(messages.getText().toString().startsWith("开始下载：small.png"));
        File file = manager.getTasks(true).get(0).file;
        // 0x89 is the first byte of the PNG signature, so the file holds the bytes the server
        // sent.
        assertEquals((byte) 0x89, Files.readAllBytes(file.toPath())[0]); // the PNG the server sent
    }

    @Test
    public void finishedTaskMovesToDownloadedList() throws Exception {
        DownloadListActivity list;
        // Holding the server's monitor keeps its reply back, so the task is still downloading when
        // the list is built: one downloading, none downloaded.
        synchronized (TestServer.start()) { // the server answers once this ends
            startDownload();
            list = Robolectric.buildActivity(DownloadListActivity.class).setup().get();
            assertEquals(1, list.downloadingTasks.size());
            assertEquals(0, list.downloadedTasks.size());
        }
        // Once the block ends and the server answers, the test waits for the list to move the
        // task.
        DownloadTask task = await(() -> list.downloadedTasks.isEmpty() ? null : list.downloadedTasks.get(0));
        // Finished, with the file length equal to the total bytes.
        assertTrue(task.finished && task.file.length() == task.total);
        assertTrue(list.downloadingTasks.isEmpty());
        // An adapter count of 1 shows the visible list was updated, not just the field.
        assertEquals(1, ((ListView) list.findViewById(R.id.download_downloaded_list)).getAdapter().getCount());
    }

    @Test
    public void editModeOnAndOff() throws Exception {
        DownloadListActivity list = listWithDownloaded();
        View edit = list.findViewById(R.id.download_edit), done = list.findViewById(R.id.download_done);
        ListView downloaded = list.findViewById(R.id.download_downloaded_list);
        // Outside edit mode the row's delete action is hidden.
        assertEquals(View.GONE, downloaded.getChildAt(0).findViewById(R.id.download_action).getVisibility());
        edit.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Edit mode hides the edit button; done returns it.
        assertEquals(View.GONE, edit.getVisibility());
        View action = downloaded.getChildAt(0).findViewById(R.id.download_action);
        assertEquals(View.VISIBLE, action.getVisibility());
        action.performClick(); // the row's delete icon opens the delete dialog
        // The dialog is only shown here, not confirmed.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        done.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, edit.getVisibility());
        assertEquals(View.GONE, done.getVisibility());
    }

    @Test
    public void longPressDeletesTaskAndFile() throws Exception {
        DownloadListActivity list = listWithDownloaded();
        ListView downloaded = list.findViewById(R.id.download_downloaded_list);
        File file = list.downloadedTasks.get(0).file;
        // Calls the long-press listener directly for row 0.
        downloaded.getOnItemLongClickListener().onItemLongClick(downloaded, downloaded.getChildAt(0), 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 is the choice that deletes both the task and its file, as the toast confirms.
        shadowOf(dialog).clickOnItem(1);
        assertEquals("任务和文件已删除", ShadowToast.getTextOfLatestToast());
        assertTrue(list.downloadedTasks.isEmpty());
        assertTrue(manager.getTasks(true).isEmpty());
        assertFalse(file.exists());
    }

    @Test
    public void tapOpensDownloadedFile() throws Exception {
        DownloadListActivity list = listWithDownloaded();
        ListView downloaded = list.findViewById(R.id.download_downloaded_list);
        // Tapping a finished row starts ACTION_VIEW on the file's uri with the PNG type.
        downloaded.performItemClick(downloaded.getChildAt(0), 0, 0);
        Intent view = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(list.downloadedTasks.get(0).file), view.getData());
        assertEquals("image/png", view.getType());
    }

    @Test
    public void deleteTaskKeepsFileDeleteTaskFileRemovesIt() throws Exception {
        startDownload();
        DownloadTask task = await(() -> manager.getTasks(true).isEmpty() ? null : manager.getTasks(true).get(0));
        // deleteTask drops only the task; the file stays until deleteTaskFile.
        manager.deleteTask(task);
        assertTrue(manager.getTasks(true).isEmpty());
        assertTrue(task.file.exists());
        manager.deleteTaskFile(task);
        assertFalse(task.file.exists());
    }

    @Test
    public void failedDownloadSaysWhyAndStaysInDownloading() throws Exception {
        DownloadTestActivity a = Robolectric.buildActivity(DownloadTestActivity.class).setup().get();
        ((TextView) a.findViewById(R.id.download_test_url)).setText(TestServer.start().url() + "/bookdoc/none.png");
        a.findViewById(R.id.download_test_start).performClick();
        // The failure message names the file and the HTTP status.
        await(() -> a.messageView.getText().toString().contains("下载失败：none.png，HTTP 404"));
        // The failed task stays in the unfinished list and leaves no file on disk.
        assertFalse(manager.getTasks(false).get(0).file.exists());
    }
}
