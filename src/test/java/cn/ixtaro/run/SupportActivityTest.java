/*
 * The support job against the support server's stand-in (stubs/support-server.js on a free local
 * port): open a ticket, reply, close and reopen it, go back; refused and failed requests.
 */
package cn.ixtaro.run;

import static com.ixtaro.mock.ServiceRunner.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import core.AppPrefs;

/**
 * Each test runs against a real Node process serving the support API on a free local port.
 */
@RunWith(RobolectricTestRunner.class)
public class SupportActivityTest {
    private Process server;
    private SupportActivity activity;

    @After
    public void stopServer() {
        // The process is destroyed after every test, so none outlives its test. It stays null when
        // a test never starts one.
        if (server != null) server.destroy();
    }

    private static int freePort() throws Exception {
        // Binding port 0 lets the system choose a free port. The socket closes before returning,
        // so the server can take that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Points the app at a port (with the stand-in started there when serve is true) and opens the screen. */
    private void open(boolean serve) throws Exception {
        int port = freePort();
        // The base URL is stored before the activity is built, so its first request already goes
        // to this port.
        AppPrefs.prefs.edit().putString("support_base_url", "http://localhost:" + port).commit();
        if (serve) {
            // inheritIO sends the server's output to the test's console.
            server = new ProcessBuilder("node", "stubs/support-server.js", String.valueOf(port)).inheritIO().start();
            long end = System.currentTimeMillis() + 10_000;
            // The test tries to connect every 50 ms until the server accepts, and fails once 10 s
            // have passed.
            while (true) {
                try (Socket ignored = new Socket("localhost", port)) {
                    break;
                } catch (Exception e) {
                    assertTrue("the stand-in did not start", System.currentTimeMillis() < end);
                    Thread.sleep(50);
                }
            }
        }
        activity = Robolectric.buildActivity(SupportActivity.class).setup().get();
        // The screen's first request runs on open, so the test waits for it before looking at
        // views.
        settle();
    }

    private void settle() {
        // loading stays true while a request runs, so it going false means the reply has been
        // handled.
        await("the request", () -> !activity.loading);
    }

    private ArrayList<View> shown(Class<?> type) {
        ArrayList<View> views = new ArrayList<>();
        collect(activity.container, type, views);
        return views;
    }

    /**
     * This is a depth-first walk in child order. Button is a TextView, so buttons are also found
     * by their text.
     */
    private static void collect(View view, Class<?> type, ArrayList<View> views) {
        if (type.isInstance(view)) views.add(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), type, views);
        }
    }

    /**
     * It returns the first exact match in tree order. It throws when nothing matches, so calling
     * it also asserts that the text is shown.
     */
    private View withText(String text) {
        for (View view : shown(TextView.class)) {
            if (((TextView) view).getText().toString().equals(text)) return view;
        }
        throw new AssertionError("not shown: " + text);
    }

    private void click(String text) {
        withText(text).performClick();
        settle();
    }

    /**
     * The fields are assumed to be in order: subject, order number, question. Reordering the form
     * breaks this.
     */
    private void fillForm(String subject, String order, String question) {
        ArrayList<View> fields = shown(EditText.class);
        ((EditText) fields.get(0)).setText(subject);
        ((EditText) fields.get(1)).setText(order);
        ((EditText) fields.get(2)).setText(question);
    }

    @Test
    public void openReplyCloseAndReopenATicket() throws Exception {
        open(true);
        withText("我的咨询");
        fillForm("退款", "A1", "扣了两次费");
        click("提交");
        // After submitting, the ticket view shows its waiting status, the order line and the
        // question.
        withText("等待管理员");
        withText("订单：A1");
        withText("扣了两次费");

        activity.replyInput.setText("补充说明");
        click("发送");
        withText("补充说明");
        // Refreshing shows the reply again, so the server kept it rather than the screen only
        // echoing it.
        click("刷新回复");
        withText("补充说明");

        // Closing disables the reply field and the send button. Reopening enables both again.
        click("关闭记录");
        withText("已关闭");
        assertFalse(activity.replyInput.isEnabled());
        assertFalse(withText("发送").isEnabled());
        click("重新打开");
        assertTrue(activity.replyInput.isEnabled());
        assertTrue(((Button) withText("发送")).isEnabled());

        // Back from a ticket returns to the list, with ticket cleared and rows shown as subject ·
        // status. Back from the list finishes the screen.
        activity.onBackPressed();
        settle();
        assertNull(activity.ticket);
        withText("退款  ·  WAITING_ADMIN");
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedFailedAndConcurrentRequests() throws Exception {
        open(true);
        // The server refuses an empty subject. The app shows a 请求失败 toast and stays on the
        // new-ticket form.
        fillForm("", "", "没有主题");
        click("提交");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("请求失败"));
        withText("新建咨询");

        // A second request while one is in flight is dropped.
        activity.request("GET", "/api/support/tickets", null, reply -> { });
        // The first GET is still loading, so this request must be dropped, and its callback would
        // fail the test if it ran.
        activity.request("GET", "/api/support/tickets/1", null, reply -> {
            throw new AssertionError("dropped request ran");
        });
        settle();

        server.destroy();
        // waitFor makes sure the server is gone, so the next request fails to connect instead of
        // getting a reply.
        server.waitFor();
        activity.loadTicket("1");
        settle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("请求失败"));
        withText("新建咨询");
    }
}
