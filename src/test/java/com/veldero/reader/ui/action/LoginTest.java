/*
 * Robolectric tests that drive the login screen, the device-out screen, the device list adapter
 * and AccountApi against a local test server. Each test starts from a reset server and a new
 * UserSession. The helpers open the login screen in its form state, add devices the server has
 * seen for a user, and wait for the shelf activity to start. UI tests act through clicks and
 * background requests, polling with await until a dialog closes, a list shows or the activity
 * finishes. The later tests call AccountApi directly and check the server's result codes and its
 * per-user device lists.
 */
package com.veldero.reader.ui.action;

import static com.veldero.stub.TestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.veldero.ah2.R;
import com.veldero.reader.data.AccountApi;
import com.veldero.reader.data.SessionManager;
import com.veldero.reader.data.parse.BaseResponse;
import com.veldero.reader.data.parse.LoginResult;
import com.veldero.reader.model.CacheItem;
import com.veldero.reader.model.UserSession;
import com.veldero.reader.ui.adpater.DeviceListAdapter;
import com.veldero.reader.util.DeviceJson;
import com.veldero.stub.Library;
import com.veldero.stub.TestServer;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Login, register and the device limit (LoginActivity, DeviceOutActivity, AccountApi) against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void freshServerAndSession() {
        // Runs before every test, ahead of the session, so removals, added devices and
        // registrations made by one test are not expected to carry into the next.
        TestServer.reset();
        new UserSession(); // the session of this test's application, not a previous one's
    }


    /** Opens the login screen with the stand-in refusing its sign-in as user 71125, which leaves the form. */
    static LoginActivity open(Intent intent) throws Exception {
        // Removing user 71125 makes the automatic sign-in fail with a toast and leaves the form on
        // screen. With no userId extra the activity signs in as 71125, as the first auto sign-in
        // test shows. The library is changed while holding the object TestServer.start() returns.
        synchronized (TestServer.start()) {
            TestServer.library().users.remove(71125L);
        }
        // setup() runs create, start and resume, which starts the automatic sign-in with its
        // progress dialog.
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        // Taken straight after setup, while it is still the latest dialog. Waiting for it to close
        // lets the refusal toast be posted before the assertion below.
        Dialog progress = ShadowDialog.getLatestDialog();
        await(() -> !progress.isShowing()); // its progress dialog closes
        assertEquals("用户不存在", ShadowToast.getTextOfLatestToast());
        return a;
    }

    /**
     * Polls until the activity has started another one, then checks that it is the shelf. Callers
     * use the returned intent to check the userId extra it carries.
     */
    static Intent shelfStartedBy(Activity a) throws Exception {
        Intent next = await(() -> shadowOf(a).getNextStartedActivity());
        assertEquals(BookShelfActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    /**
     * Sets the text directly, which is how the tests fill the form without key events.
     */
    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** A device the server has seen for the user (another phone of his). */
    static void seen(long userId, String... ids) {
        // The library is locked while devices are added, as in open. Each device is named "phone "
        // plus its id, the same text the device and devices helpers use, so list rows can be
        // matched to server entries. The user must already exist in the library.
        synchronized (TestServer.start()) {
            for (String id : ids) {
                Library.Device d = new Library.Device();
                d.id = id;
                d.type = "AndroidPhone";
                d.os = "Android4.4";
                d.name = "phone " + id;
                TestServer.library().users.get(userId).devices.add(d);
            }
        }
    }

    @Test
    public void autoSignInByUserIdStoresTheAccountAndReturnsToTheShelf() throws Exception {
        // With no extra, the session ends up holding account 71125's name, key, hashed id and
        // organisation.
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("71125", shelfStartedBy(a).getStringExtra("userId"));
        UserSession user = UserSession.getInstance();
        assertEquals("reader", user.getUsername());
        assertEquals("k7Qb3Mm7Sj4Qe3Tu", user.getSecretKey());
        assertEquals("79f489d9e1aafb1e2f89fba97bf60b1b", user.getMd5UserId());
        assertEquals(12, user.loadOrg().getId());
        assertEquals(1, user.loadOrg().getType());
        assertTrue(a.isFinishing());
    }

    @Test
    public void autoSignInTakesTheUserIdTheIntentCarries() throws Exception {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class,
                new Intent().putExtra("userId", "71140")).setup().get();
        assertEquals("71140", shelfStartedBy(a).getStringExtra("userId"));
        assertEquals("student", UserSession.getInstance().getUsername());

        // An empty userId extra finishes the activity with a toast instead of showing the form.
        LoginActivity empty = Robolectric.buildActivity(LoginActivity.class,
                new Intent().putExtra("userId", "")).setup().get();
        assertEquals("用户ID为空！", ShadowToast.getTextOfLatestToast());
        assertTrue(empty.isFinishing());
    }

    @Test
    public void logoutFromTheShelfThenLogInWithNameAndPassword() throws Exception {
        // The shelf's logout is expected to clear this id back to 0, so a user is set first.
        UserSession.getInstance().setUserId(71140);
        BookShelfActivity shelf = Robolectric.buildActivity(BookShelfActivity.class,
                new Intent().putExtra("userId", "71140")).setup().get();
        shelf.findViewById(R.id.btnBookSelf_logout).performClick();
        assertEquals(0, UserSession.getInstance().getUserId());
        assertEquals("", UserSession.getInstance().getUsername());
        Intent login = shadowOf(shelf).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        // open removes 71125, so the login screen that logout starts stays on the form.
        LoginActivity a = open(login);
        type(a, R.id.autoEdtLoginName, "student");
        type(a, R.id.edtLoginPass, "student135");
        a.findViewById(R.id.btnLogin).performClick();
        // The key and organisation asserted below belong to account 71140 and replace anything
        // from an earlier sign-in.
        assertEquals("71140", shelfStartedBy(a).getStringExtra("userId"));
        assertEquals("Jm9Ke2Ss8Ul3Bj6P", UserSession.getInstance().getSecretKey());
        assertEquals(15, UserSession.getInstance().loadOrg().getId());
        assertEquals(0, UserSession.getInstance().loadOrg().getType());
    }

    @Test
    public void padAndPhoneLayouts() throws Exception {
        View phone = open(new Intent()).findViewById(R.id.relativeLayout1);
        assertEquals(-1, phone.getLayoutParams().width); // login_phone: match_parent
        // A 1280x800dp mdpi screen makes the second open inflate the wide layout. At mdpi one dp
        // is one pixel, so 420 and 330 compare directly with the pixel widths.
        RuntimeEnvironment.setQualifiers("w1280dp-h800dp-mdpi");
        LoginActivity pad = open(new Intent());
        assertEquals(420, pad.findViewById(R.id.relativeLayout1).getLayoutParams().width); // login: 420dp
        assertEquals(330, pad.findViewById(R.id.btnLogin).getLayoutParams().width);
    }

    @Test
    public void registerThenSignInToTheNewAccount() throws Exception {
        LoginActivity a = open(new Intent());
        // The register link switches the same form to account creation, relabelling the login
        // button and using the second password field.
        a.findViewById(R.id.mRegister).performClick();
        assertEquals("创建账号", ((TextView) a.findViewById(R.id.btnLogin)).getText().toString());
        type(a, R.id.autoEdtLoginName, "newreader@example.com");
        type(a, R.id.edtLoginPass, "pw2468");
        type(a, R.id.mPassAgain, "pw2468");
        a.findViewById(R.id.btnLogin).performClick();
        shelfStartedBy(a);
        Library.User u = TestServer.library().userByName("newreader@example.com");
        assertEquals("newreader", u.nickname);
        // Both sides go through String.valueOf, so the check holds whatever numeric types the
        // server id and the session id have.
        assertEquals(String.valueOf(u.id), String.valueOf(UserSession.getInstance().getUserId()));
        assertEquals(u.key, UserSession.getInstance().getSecretKey());
    }

    @Test
    public void overTheDeviceLimitLogOutADeviceInPlaceAndLogIn() throws Exception {
        seen(71126, "old-1", "old-2"); // libfriend may use 2 devices
        // With two devices already seen, a login from the app's own device goes over the limit.
        // Instead of the shelf, the form shows the device list and relabels the login button.
        LoginActivity a = open(new Intent());
        type(a, R.id.autoEdtLoginName, "libfriend");
        type(a, R.id.edtLoginPass, "friend456");
        a.findViewById(R.id.btnLogin).performClick();
        ListView list = a.findViewById(R.id.listview_devicelist);
        await(() -> list.getVisibility() == View.VISIBLE);
        assertEquals("注销设备", ((TextView) a.findViewById(R.id.btnLogin)).getText().toString());
        // populateItems lays out the adapter's rows so that getChildAt can reach them.
        shadowOf(list).populateItems();
        assertEquals(2, list.getChildCount());
        CheckBox first = list.getChildAt(0).findViewById(R.id.check_item);
        assertEquals("phone old-1", first.getText().toString());
        // Checking old-1 and clicking again logs that device out and retries the login.
        first.setChecked(true);
        a.findViewById(R.id.btnLogin).performClick();
        shelfStartedBy(a);
        // old-1 is gone and the app's device now follows old-2, so the count stays at two.
        assertEquals("old-2", TestServer.library().users.get(71126L).devices.get(0).id);
        assertEquals(2, TestServer.library().users.get(71126L).devices.size());
    }

    @Test
    public void aRecycledDeviceRowShowsWhetherItsOwnDeviceIsChecked() {
        // The adapter has to remember checks per item, not per recycled row view.
        ArrayList<CacheItem> devices = devices("old-1", "old-2");
        DeviceListAdapter adapter = new DeviceListAdapter(RuntimeEnvironment.getApplication());
        adapter.setDataSet(devices);
        View row = adapter.getView(0, null, null);
        CheckBox box = row.findViewById(R.id.check_item);
        box.setChecked(true);
        adapter.getView(1, row, null); // scrolled: the row now shows old-2
        assertEquals("phone old-2", box.getText().toString());
        // The box checked for old-1 is clear when it shows old-2 and checked again when it shows
        // old-1.
        assertFalse(box.isChecked());
        adapter.getView(0, row, null);
        assertTrue(box.isChecked());
        // getChecklist holds the keys of the checked items, here only old-1.
        assertEquals("[old-1]", adapter.getChecklist().toString());
    }

    @Test
    public void deviceOutActivityLogsOutTheCheckedDeviceAndLogsInAgain() throws Exception {
        seen(71126, "old-1", "old-2");
        // The device logout is sent for the session's user.
        UserSession.getInstance().setUserId(71126); // the shelf's user
        ArrayList<CacheItem> devices = devices("old-1", "old-2");
        // The activity gets the device list as JSON, plus the credentials it logs in with again
        // after the logout.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceOutActivity.class)
                .putExtra("deviceListStr", DeviceJson.toJson(devices))
                .putExtra("username", "libfriend").putExtra("password", "friend456");
        DeviceOutActivity a = Robolectric.buildActivity(DeviceOutActivity.class, intent).setup().get();
        ListView list = a.findViewById(R.id.listview_devicelist);
        shadowOf(list).populateItems();
        ((CheckBox) list.getChildAt(1).findViewById(R.id.check_item)).setChecked(true);
        a.findViewById(R.id.btnDeviceOut).performClick();
        await(a::isFinishing);
        // The count stays at two because the new login adds the app's device after old-2 is
        // removed.
        assertEquals("old-1", TestServer.library().users.get(71126L).devices.get(0).id);
        assertEquals(2, TestServer.library().users.get(71126L).devices.size());
    }

    @Test
    public void emptyNameOrPasswordAndWrongPasswordDoNotSignIn() throws Exception {
        LoginActivity a = open(new Intent());
        TextView name = a.findViewById(R.id.autoEdtLoginName), pass = a.findViewById(R.id.edtLoginPass);
        // Empty fields are caught on the form, with an error on the field, before any request is
        // sent.
        a.findViewById(R.id.btnLogin).performClick();
        assertEquals("请输入用户名", name.getError().toString());
        type(a, R.id.autoEdtLoginName, "student");
        a.findViewById(R.id.btnLogin).performClick();
        assertEquals("请输入密码", pass.getError().toString());

        type(a, R.id.edtLoginPass, "wrong");
        a.findViewById(R.id.btnLogin).performClick();
        // A wrong password ends with the activity finishing, an error toast, no started activity
        // and an empty key in the session.
        await(a::isFinishing);
        assertEquals("用户/密码错误", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("", UserSession.getInstance().getSecretKey());
    }

    // ---- the rules the jobs rest on (the stand-in's account URLs through AccountApi) ----

    static void device(String id) {
        // Sets the device that the following AccountApi calls report, with its key, type and
        // display name.
        CacheItem d = new CacheItem();
        d.setKey(id);
        d.setSource("AndroidPhone");
        d.setExtra("phone " + id);
        SessionManager.getInstance().setDeviceInfo(d);
    }

    @Test
    public void deviceLimitCountsTheDevicesSeen() throws Exception {
        device("a");
        // Traced: the first login from a returns 301 and a repeat from a returns 302. b is new and
        // returns 301, filling the limit of two. c then gets 401, along with the user id, the
        // limit and the seen devices, with b second.
        assertEquals(301, AccountApi.login("libfriend", "friend456").code);
        assertEquals(302, AccountApi.login("libfriend", "friend456").code);
        device("b");
        assertEquals(301, AccountApi.login("libfriend", "friend456").code);
        device("c");
        LoginResult over = AccountApi.login("libfriend", "friend456");
        assertEquals(401, over.code);
        assertEquals(71126L, over.userId);
        assertEquals(2, over.maxDeviceCount);
        assertEquals("b", over.devices.get(1).getKey());
        assertEquals("phone b", over.devices.get(1).getExtra());

        // logoutDevices acts for the session's user, taken here from the refused login.
        UserSession.getInstance().setUserId(over.userId);
        ArrayList<String> ids = new ArrayList<String>();
        ids.add("c");
        assertEquals(204, AccountApi.logoutDevices(ids).code); // not one of his devices
        ids.set(0, "a");
        // Logging out a frees a place, so the next login from c returns 301, like a new device.
        assertEquals(304, AccountApi.logoutDevices(ids).code);
        assertEquals(301, AccountApi.login("libfriend", "friend456").code);
    }

    @Test
    public void badPasswordAndUnknownUserAreRefused() throws Exception {
        device("a");
        // reader124 is not reader's password. The refusal carries no key and records no device for
        // 71125.
        LoginResult r = AccountApi.login("reader", "reader124");
        assertEquals(201, r.code);
        assertEquals("用户/密码错误", r.message);
        assertNull(r.key);
        assertEquals(201, AccountApi.login("nobody", "reader123").code);
        assertTrue(TestServer.library().users.get(71125L).devices.isEmpty());
    }

    @Test
    public void registerOfAnExistingNameIsRefused() throws Exception {
        // The existing name is refused, and no user is created with the given password.
        BaseResponse r = AccountApi.register("reader", "reader", "other");
        assertEquals(236, r.code);
        assertEquals("用户名已存在", r.message);
        assertFalse(TestServer.library().users.values().stream().anyMatch(u -> "other".equals(u.pass)));
    }

    /** The device list the server sends, one phone per id. */
    private static ArrayList<CacheItem> devices(String... ids) {
        // These items get a key and a display name but no source, unlike the ones from seen and
        // device.
        ArrayList<CacheItem> devices = new ArrayList<CacheItem>();
        for (String id : ids) {
            CacheItem d = new CacheItem();
            d.setKey(id);
            d.setExtra("phone " + id);
            devices.add(d);
        }
        return devices;
    }
}
