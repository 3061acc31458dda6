/*
 * Checks MainActivity's launch state, the ready call against its five-second network warning, the
 * host rule that adds or removes the "appfun" bridge, and the text printed for three ticket types.
 * Each test instance builds its own printer and binds a fresh activity to it through Launch.start,
 * so the printer's list holds only that test's tickets. A test reads tickets back from that list
 * after calling the page's print. Sample tickets are JSON files under stubs/tickets. Several tests
 * edit a sample before printing it to reach the default, zero-debt and error branches.
 */
package com.drabenex.guoshutong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import woyou.aidlservice.jiuiv5.StandInPrinter;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit makes a new instance per test, so this list starts empty in every test.
     */
    private final StandInPrinter printer = new StandInPrinter();
    private MainActivity activity;
    private WebView webView;

    @Before
    public void setUp() {
        activity = Launch.start(printer);
        webView = Launch.webView(activity);
    }

    private static JSONObject sample(String type) throws Exception {
        // The relative path resolves against the working directory, so the sample files are found
        // only when tests run from the project root.
        return new JSONObject(Files.readString(Path.of("stubs/tickets/" + type + ".json")));
    }

    /**
     * Requires exactly one committed ticket, so a test that prints twice must clear the list in
     * between.
     */
    private String print(String type, JSONObject ticket) {
        Launch.page(activity).print(type, "ticket", "1", ticket.toString());
        assertEquals(1, printer.tickets.size());
        return printer.tickets.get(0);
    }

    private static void assertRow(String ticket, String... columns) {
        // Matches when one line holds the columns in order, split by one or more spaces, with
        // optional spaces at either end; the row must sit between two newlines. Example: columns a
        // and b give "(?s).*\n *a +b *\n.*".
        assertTrue(ticket, ticket.matches("(?s).*\\n *" + String.join(" +", columns) + " *\\n.*"));
    }

    @Test
    public void launchLoadsHomeHiddenWithBridgeAndBindsPrinter() {
        ShadowWebView shadow = shadowOf(webView);
        assertEquals("http://shop.example/api", shadow.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertNotNull(shadow.getJavascriptInterface("appfun"));
        // Alpha 0 means the page is loaded but kept hidden until ready is called.
        assertEquals(0f, webView.getAlpha(), 0f);
        ShadowApplication app = shadowOf(activity.getApplication());
        // Shows the activity starts the service as well as binding to it.
        Intent started = app.getNextStartedService();
        assertEquals(Launch.PRINTER, started.getPackage());
        assertEquals(Launch.PRINTER + ".IWoyouService", started.getAction());
        assertEquals(1, app.getBoundServiceConnections().size());
    }

    @Test
    public void readyShowsPageAndSilencesNetworkWarning() {
        Launch.page(activity).ready();
        assertEquals(1f, webView.getAlpha(), 0f);
        // Runs the full five seconds, so a warning still pending would have fired.
        Launch.idleFiveSeconds();
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void withoutReadyNetworkWarningAfterFiveSeconds() {
        Launch.idleFiveSeconds();
        assertEquals("请检查您的网络", ShadowToast.getTextOfLatestToast());
        assertEquals(0f, webView.getAlpha(), 0f);
    }

    @Test
    public void bridgeFollowsTheHomeHost() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        ShadowWebView shadow = shadowOf(webView);
        // Returning true means the client loads the foreign URL itself, and it drops the bridge
        // while doing so.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://other.example/pay"));
        assertNull(shadow.getJavascriptInterface("appfun"));
        assertEquals("http://other.example/pay", shadow.getLastLoadedUrl());
        // The mixed-case scheme and host still count as home, so the host comparison ignores case.
        client.shouldOverrideUrlLoading(webView, "HTTP://Shop.Example/orders");
        assertNotNull(shadow.getJavascriptInterface("appfun"));
        // Removing the bridge by hand and then finishing the home page shows that onPageFinished
        // adds it back as well.
        webView.removeJavascriptInterface("appfun");
        client.onPageFinished(webView, "http://shop.example/api");
        assertNotNull(shadow.getJavascriptInterface("appfun"));
    }

    @Test
    public void salesTicket() throws Exception {
        JSONObject order = sample("order");
        String ticket = print("order", order);
        for (String text : new String[] {"鲜果批发行\n", "电话 13800000000\n", "客户姓名：张三\n",
                "下单时间：2026-12-17 08:30:00\n", "优惠金额：1.0元\n", "支付方式：微信\n", "实收金额：117.0元\n",
                "[QR http://shop.example/order/1001]\n", "累计欠款：250.5元\n"}) {
            assertTrue(text, ticket.contains(text));
        }
        assertRow(ticket, "品名", "数量", "单价", "搬运费", "金额");
        // The sample amounts equal quantity × price + fee: 10 × 5.5 + 2 = 57 and 20 × 3 + 1 = 61.
        assertRow(ticket, "苹果", "10", "5.5", "2", "57");
        assertRow(ticket, "香蕉", "20", "3", "1", "61");
    }

    @Test
    public void salesTicketDefaultsAndCreditBranches() throws Exception {
        JSONObject order = sample("order");
        // Without handlingFeeName the header falls back to a default fee label, and a zero total
        // credit prints a no-debt line instead of an amount.
        order.remove("handlingFeeName");
        order.put("totalCreditAmount", 0);
        String ticket = print("order", order);
        assertRow(ticket, "品名", "数量", "单价", "下车费", "金额");
        assertTrue(ticket.contains("\n无欠款\n"));

        printer.tickets.clear();
        // With this customerName set, neither of the two debt-related substrings appears anywhere
        // on the ticket.
        ticket = print("order", order.put("customerName", "散户"));
        assertFalse(ticket.contains("欠款"));
        assertFalse(ticket.contains("截至"));
    }

    @Test
    public void repaymentTicket() throws Exception {
        JSONObject repayment = sample("customer_repayment");
        String ticket = print("customer_repayment", repayment);
        assertTrue(ticket.contains("本次还款：100.0元\n"));
        assertTrue(ticket.contains("欠款时间：2026-12-01 08:00:00\n欠款金额：118.0元\n已还金额：60.0元\n"));
        assertRow(ticket, "苹果", "10", "5.5", "2", "57");
        assertRow(ticket, "橙子", "15", "6", "2", "92");
        // A row of 44 '=' separates one credit record from the next, and the next record's time
        // line follows it directly.
        assertTrue(ticket.contains("=".repeat(44) + "\n欠款时间：2026-12-05 08:00:00\n"));
        assertTrue(ticket.contains("[QR http://shop.example/repayment/2001]\n"));
        assertTrue(ticket.contains("\n未还欠款：110.0元\n"));

        printer.tickets.clear();
        // put returns the same object, so the sample is reprinted with a zero total credit.
        assertTrue(print("customer_repayment", repayment.put("totalCreditAmount", 0)).contains("\n已无欠款\n"));
    }

    @Test
    public void creditStatement() throws Exception {
        String ticket = print("customerallcredit", sample("customerallcredit"));
        assertTrue(ticket.contains("欠款金额：210.0元\n"));
        assertTrue(ticket.contains("欠款时间：2026-12-01 08:00:00\n欠款金额：118.0元\n"));
        assertRow(ticket, "香蕉", "20", "3", "1", "61");
        assertRow(ticket, "橙子", "15", "6", "2", "92");
        assertTrue(ticket.contains("=".repeat(44) + "\n欠款时间：2026-12-05 08:00:00\n"));
    }

    @Test
    public void refusals() throws Exception {
        // An unknown type produces only a toast and no ticket.
        Launch.page(activity).print("refund", "ticket", "1", sample("order").toString());
        assertEquals("无此打印方法", ShadowToast.getTextOfLatestToast());

        JSONObject order = sample("order");
        order.remove("merchantName");
        Launch.page(activity).print("order", "ticket", "1", order.toString());
        // A missing required field turns org.json's exception message into the toast, and no
        // ticket is committed.
        assertEquals("No value for merchantName", ShadowToast.getTextOfLatestToast());
        assertTrue(printer.tickets.isEmpty());
    }
}
