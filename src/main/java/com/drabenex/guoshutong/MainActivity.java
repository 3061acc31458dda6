/*
 * Hosts a web page in a WebView and lets the page's script print receipts through a bound printer
 * service. onCreate sets up the WebView, registers a JsObject under the name "appfun", loads the
 * home URL, and starts and binds the printer service. The ServiceConnection sets or clears
 * woyouService, and JsObject checks it before any print. The page calls ready() to reveal the
 * WebView, and calls print() with a JSON ticket that is turned into font, alignment, text, column,
 * QR and line-feed commands, ending with commitPrinterBuffer. WebViewClientDemo keeps the bridge
 * registered only for pages on the home URL's host, and a five-second timer warns about the
 * network if ready() never arrives.
 */
package com.drabenex.guoshutong;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.IWoyouService;

public class MainActivity extends Activity {
    /**
     * Only its host is compared by isHomeHost, so every page on that host, whatever the path or
     * scheme, gets the print bridge.
     */
    private static final String HOME_URL = "http://shop.example/api";
    /**
     * Set only by ready(), on the UI thread, and read by the five-second check in onCreate. It
     * also makes sure the alpha change happens on the first ready() call only.
     */
    Boolean webViewReady = false;
    WebView mWebView;
    /**
     * Null until binding completes and null again after a disconnect. print() checks it first, so
     * a print requested before the service is bound shows a toast instead of reaching a null
     * proxy.
     */
    private IWoyouService woyouService;

    /**
     * Binding is asynchronous: onCreate only requests it, and the proxy arrives later through
     * onServiceConnected on the main thread.
     */
    private ServiceConnection connService = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            woyouService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            woyouService = IWoyouService.Stub.asInterface(service);
        }
    };

    /**
     * One shared instance is passed with every printer command that JsObject issues.
     */
    ICallback callback = new ICallback.Stub() {

        @Override
        public void onRunResult(boolean isSuccess) throws RemoteException {

        }

        @Override
        public void onReturnString(String result) throws RemoteException {

        }

        @Override
        public void onRaiseException(int code, String msg) throws RemoteException {

        }
    };

    class JsObject {
        /**
         * Checks the service before looking at type, so while the printer is unbound even an
         * unknown type gets the not-connected toast. Otherwise type picks exactly one of the three
         * layouts.
         */
        @JavascriptInterface
        public void print(String type, String objectType, String objectId, String ticketJson) {
            //这里的type代表要打印的类型
            //ticketJson就是要是打印的
            if (woyouService == null) {
                Toast.makeText(getApplicationContext(),"打印服务未连接",Toast.LENGTH_SHORT).show();
            } else if (type.equals("order")) {
                printOrder(objectType, objectId, ticketJson);
            } else if (type.equals("customer_repayment")) {
                printCustomerRepayment(objectType, objectId, ticketJson);
            } else if (type.equals("customerallcredit")) {
                printCustomerAllcredit(objectType, objectId, ticketJson);
            } else {
                // Shown for any type string other than the three matched above; nothing is sent to
                // the printer.
                Toast.makeText(getApplicationContext(),"无此打印方法",Toast.LENGTH_SHORT).show();
            }
        }

        @JavascriptInterface
        public void ready() {
            // Bridge calls do not run on the UI thread, so the view change is posted to it. The
            // flag check turns repeat ready() calls into no-ops.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(!webViewReady){
                        webViewReady = true;
                        mWebView.setAlpha(1.0f);
                    }
                }
            });
        }

        /**
         * Reads every required key before printing anything, so a ticket missing a key, or holding
         * a non-numeric amount, throws JSONException and prints nothing. Only handlingFeeName is
         * optional; without it the column header falls back to the literal default label.
         */
        private void printOrder(String objectType, String objectId, String ticketJson) {
            try {
                JSONObject root = new JSONObject(ticketJson);

                String merchantName = root.getString("merchantName");
                String merchantPhone = root.getString("merchantPhone");
                String customerName = root.getString("customerName");
                String orderTime = root.getString("orderTime");
                // getDouble also accepts numeric strings. The value is printed by string
                // concatenation, so an amount of 12 appears as "12.0" and 12.5 as "12.5".
                Double amount = root.getDouble("amount");
                String handlingFeeName = root.has("handlingFeeName") ? root.getString("handlingFeeName") : "下车费";
                Double discountAmount = root.getDouble("discountAmount");
                String payType = root.getString("payType");
                String qrUrl = root.getString("qrUrl");
                Double totalCreditAmount = root.getDouble("totalCreditAmount");

                //打印标题
                printText("******【果蔬通】销售单 ******",30f,1);
                woyouService.lineWrap(1, callback);
                //打印基础信息
                printText(merchantName,50f,1);
                printText("电话 "+merchantPhone,36f,1);
                printMinLine(0);

                printText("客户姓名："+ customerName,30f,0);
                printText("下单时间："+ orderTime,30f,0);
                printMinLine(0);
                //打印商品
                JSONArray goodsList = root.getJSONArray("goodsList");
                //设置字号字体
                woyouService.setFontSize(26f, callback);
                //列的各宽度
                int[] columnWidth = new int[]{14, 8, 6, 7, 7};
                //列的对齐方式
                int[] columnAlignment = new int[]{0, 2, 2, 2, 2};
                woyouService.printColumnsText(new String[]{"品名", "数量", "单价", handlingFeeName, "金额"}, columnWidth, columnAlignment, callback);
                // getString turns numeric JSON values into their text form, so quantity and price
                // may be sent as numbers or strings. An empty goodsList prints only the header
                // row.
                for (int i = 0 ; i < goodsList.length() ; i++){
                    JSONObject item = goodsList.getJSONObject(i);
                    String name = item.getString("name");
                    String quantity = item.getString("quantity");
                    String price = item.getString("price");
                    String handlingFee = item.getString("handlingFee");
                    String itemAmount = item.getString("amount");

                    woyouService.printColumnsText(new String[]{name, quantity, price,handlingFee, itemAmount}, columnWidth, columnAlignment, callback);
                }

                // printMinLine sets its own size and alignment, so the 26f set for the columns
                // does not carry into the text that follows.
                printMinLine(0);

                printText("优惠金额："+ discountAmount+"元",30f,0);
                printText("支付方式："+ payType,30f,0);

                // The next printText sets 40f itself, so this size applies only to the blank line
                // fed here.
                woyouService.setFontSize(12f, callback);
                woyouService.lineWrap(1, callback);

                printText("实收金额："+ amount + "元", 40f,0);

                printMinLine(0);

                woyouService.lineWrap(1, callback);

                // Alignment 1, the same value the centered titles use, is set before the QR code
                // because printQRCode takes no alignment argument.
                woyouService.setAlignment(1, callback);

                woyouService.printQRCode(qrUrl, 4, 3, callback);

                printText("扫码查看详细",22f,1);

                // The outstanding-credit footer is printed for every customer except the one name
                // in this exact, case-sensitive check.
                if(!customerName.equals("散户")){
                    //打印分割线
                    woyouService.lineWrap(1, callback);
                    printMaxLine(0);
                    //打印欠款信息
                    Date currentTime = new Date();
                    // The timestamp is the device's current time in its default locale and time
                    // zone, not a value from the ticket.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    woyouService.lineWrap(1, callback);
                    printText("截至 " + formatter.format(currentTime), 26f,1);
                    // Only a positive total prints the amount. For example, 35.5 prints the label
                    // followed by "35.5元", while 0.0 or a negative total prints the no-credit
                    // text.
                    String totalQianKuanText = totalCreditAmount > 0 ? "累计欠款：" + totalCreditAmount + "元" : "无欠款";
                    printText(totalQianKuanText, 40f, 1);
                }

                //打印结束
                woyouService.lineWrap(3, callback);
                // In each layout this is the last printer call, and it is reached only if no
                // earlier step threw.
                woyouService.commitPrinterBuffer();


            } catch (JSONException | RemoteException e) {
                // Parse errors and failed service calls both end here, and every command after the
                // failing one, including commitPrinterBuffer, is skipped.
                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Uses the same header as printOrder, then prints one block per creditList entry, each
         * with its own goods table. Unlike printOrder, the QR code and the remaining-credit footer
         * are always printed.
         */
        private void printCustomerRepayment(String objectType, String objectId, String ticketJson) {
            try {
                JSONObject root = new JSONObject(ticketJson);

                String merchantName = root.getString("merchantName");
                String merchantPhone = root.getString("merchantPhone");
                String customerName = root.getString("customerName");
                String repaymentTime = root.getString("repaymentTime");
                // The root key repaymentAmount is this payment's total. Each creditList entry has
                // its own repaymentAmount key, read below as repaidAmount.
                Double repaymentAmount = root.getDouble("repaymentAmount");
                String handlingFeeName = root.has("handlingFeeName") ? root.getString("handlingFeeName") : "下车费";
                String qrUrl = root.getString("qrUrl");
                Double totalCreditAmount = root.getDouble("totalCreditAmount");

                //打印标题
                printText("******【果蔬通】客户还款单 ******",30f,1);
                woyouService.lineWrap(1, callback);
                //打印基础信息
                printText(merchantName,50f,1);
                printText("电话 "+merchantPhone,36f,1);
                printMinLine(0);

                printText("客户姓名："+ customerName,30f,0);
                printText("还款时间："+ repaymentTime,30f,0);
                printText("本次还款："+ repaymentAmount + "元",40f,0);

                printLine(0);

                //打印还款明细
                //打印欠款列表
                JSONArray creditList = root.getJSONArray("creditList");
                // A separator comes before every block except the first, and printLine calls sit
                // before and after the loop. With three entries that gives four "=" lines: one
                // before the loop, two between blocks and one after.
                for (int i = 0 ; i < creditList.length() ; i++){
                    //第一单之后要打印分割线
                    if(i > 0){
                        printLine(0);
                    }

                    //欠款信息
                    JSONObject creditListItem = creditList.getJSONObject(i);
                    String creditTime = creditListItem.getString("creditTime");
                    Double creditAmount =  creditListItem.getDouble("creditAmount");
                    Double repaidAmount =  creditListItem.getDouble("repaymentAmount");

                    //打印欠款信息
                    printText("欠款时间："+ creditTime,26f,0);
                    printText("欠款金额："+ creditAmount + "元",26f,0);
                    printText("已还金额："+ repaidAmount + "元",26f,0);

                    //商品信息
                    printMinLine(0);

                    // The column setup and header row are repeated for each credit entry, so every
                    // block carries its own table header.
                    JSONArray goodsList = creditListItem.getJSONArray("goodsList");
                    //设置字号字体
                    woyouService.setFontSize(26f, callback);
                    //列的各宽度
                    int[] columnWidth = new int[]{14, 8, 6, 7, 7};
                    //列的对齐方式
                    int[] columnAlignment = new int[]{0, 2, 2, 2, 2};
                    woyouService.printColumnsText(new String[]{"品名", "数量", "单价", handlingFeeName, "金额"}, columnWidth, columnAlignment, callback);

                    for (int i1 = 0 ; i1 < goodsList.length() ; i1++){
                        JSONObject item = goodsList.getJSONObject(i1);
                        String name = item.getString("name");
                        String quantity = item.getString("quantity");
                        String price = item.getString("price");
                        String handlingFee = item.getString("handlingFee");
                        String itemAmount = item.getString("amount");

                        woyouService.printColumnsText(new String[]{name, quantity, price,handlingFee, itemAmount}, columnWidth, columnAlignment, callback);
                    }
                }
                printLine(0);

                woyouService.lineWrap(1, callback);
                woyouService.setAlignment(1, callback);
                woyouService.printQRCode(qrUrl, 4, 3, callback);
                printText("扫码查看详细",22f,1);
                woyouService.lineWrap(1, callback);
                printMaxLine(0);
                //打印欠款信息
                Date currentTime = new Date();
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                woyouService.lineWrap(1, callback);
                printText("截至 " + formatter.format(currentTime), 26f,1);
                // Uses the same positive-only test as printOrder but different labels for the
                // remaining and cleared cases.
                String totalQianKuanText = totalCreditAmount > 0 ? "未还欠款：" + totalCreditAmount + "元" : "已无欠款";
                printText(totalQianKuanText, 40f, 1);
                //打印结束
                woyouService.lineWrap(3, callback);
                woyouService.commitPrinterBuffer();


            } catch (JSONException | RemoteException e) {
                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Lists all of a customer's credit entries with the same per-entry blocks as
         * printCustomerRepayment. There is no QR code and no footer, and the print time appears in
         * the header instead.
         */
        private void printCustomerAllcredit(String objectType, String objectId, String ticketJson) {
            try {
                JSONObject root = new JSONObject(ticketJson);

                String merchantName = root.getString("merchantName");
                String merchantPhone = root.getString("merchantPhone");
                String customerName = root.getString("customerName");
                String handlingFeeName = root.has("handlingFeeName") ? root.getString("handlingFeeName") : "下车费";
                // Printed once in the header as the overall amount; the per-entry amounts below
                // are not summed or checked against it.
                Double totalCreditAmount = root.getDouble("totalCreditAmount");

                //打印标题
                printText("******【果蔬通】客户欠款单 ******",30f,1);
                woyouService.lineWrap(1, callback);
                //打印基础信息
                printText(merchantName,50f,1);
                printText("电话 "+merchantPhone,36f,1);
                printMinLine(0);

                printText("客户姓名："+ customerName,30f,0);
                printText("欠款金额："+ totalCreditAmount + "元",40f,0);
                Date currentTime = new Date();
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                printText("截至时间："+ formatter.format(currentTime),30f,0);
                printLine(0);

                //打印欠款列表
                JSONArray creditList = root.getJSONArray("creditList");
                // Same block loop as the repayment ticket, but with no trailing printLine, so the
                // last goods table runs straight into the final feed.
                for (int i = 0 ; i < creditList.length() ; i++){
                    //第一单之后要打印分割线
                    if(i > 0){
                        printLine(0);
                    }

                    //欠款信息
                    JSONObject creditListItem = creditList.getJSONObject(i);
                    String creditTime = creditListItem.getString("creditTime");
                    Double creditAmount =  creditListItem.getDouble("creditAmount");
                    Double repaidAmount =  creditListItem.getDouble("repaymentAmount");

                    //打印欠款信息
                    printText("欠款时间："+ creditTime,26f,0);
                    printText("欠款金额："+ creditAmount + "元",26f,0);
                    printText("已还金额："+ repaidAmount + "元",26f,0);

                    //商品信息
                    printMinLine(0);

                    JSONArray goodsList = creditListItem.getJSONArray("goodsList");
                    //设置字号字体
                    woyouService.setFontSize(26f, callback);
                    //列的各宽度
                    int[] columnWidth = new int[]{14, 8, 6, 7, 7};
                    //列的对齐方式
                    int[] columnAlignment = new int[]{0, 2, 2, 2, 2};
                    woyouService.printColumnsText(new String[]{"品名", "数量", "单价", handlingFeeName, "金额"}, columnWidth, columnAlignment, callback);

                    for (int i1 = 0 ; i1 < goodsList.length() ; i1++){
                        JSONObject item = goodsList.getJSONObject(i1);
                        String name = item.getString("name");
                        String quantity = item.getString("quantity");
                        String price = item.getString("price");
                        String handlingFee = item.getString("handlingFee");
                        String itemAmount = item.getString("amount");

                        woyouService.printColumnsText(new String[]{name, quantity, price,handlingFee, itemAmount}, columnWidth, columnAlignment, callback);
                    }
                }

                //打印结束
                woyouService.lineWrap(3, callback);
                woyouService.commitPrinterBuffer();


            } catch (JSONException | RemoteException e) {
                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Sets size and alignment on every call because the service keeps them between commands.
         * printColumnsText, which takes no size, relies on whatever was last set, which is why the
         * layouts call setFontSize(26f) right before their tables. The closing line feed puts each
         * printText on its own line.
         */
        protected void printText(String text, float size, int alignment) throws RemoteException {
            woyouService.setFontSize(size, callback);
            woyouService.setAlignment(alignment, callback);
            woyouService.printText(text, callback);
            woyouService.lineWrap(1, callback);
        }

        /**
         * The three separator helpers differ only in the repeated character: "-" for minor breaks,
         * "*" before the credit footer, and "=" between credit blocks. All print at 26f.
         */
        protected void printMinLine(int alignment) throws RemoteException {
            woyouService.setFontSize(26f, callback);
            woyouService.setAlignment(alignment, callback);
            woyouService.printText("--------------------------------------------", callback);
            woyouService.lineWrap(1, callback);
        }

        protected void printMaxLine(int alignment) throws RemoteException {
            woyouService.setFontSize(26f, callback);
            woyouService.setAlignment(alignment, callback);
            woyouService.printText("********************************************", callback);
            woyouService.lineWrap(1, callback);
        }

        protected void printLine(int alignment) throws RemoteException {
            woyouService.setFontSize(26f, callback);
            woyouService.setAlignment(alignment, callback);
            woyouService.printText("============================================", callback);
            woyouService.lineWrap(1, callback);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById can locate wv_view.
        setContentView(R.layout.activity_main);
        Window window = this.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.argb(0xff,54,68,86));
        mWebView = findViewById(R.id.wv_view);
        mWebView.getSettings().setDomStorageEnabled(true);

        // 8*1024*1024 is 8,388,608 bytes.
        mWebView.getSettings().setAppCacheMaxSize(8*1024*1024);

        String appCachePath = getApplicationContext().getCacheDir().getAbsolutePath();
        mWebView.getSettings().setAppCachePath(appCachePath);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setAppCacheEnabled(true);

        mWebView.getSettings().setDefaultTextEncodingName("utf-8");
        mWebView.getSettings().setJavaScriptEnabled(true);

        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.setBackgroundColor(Color.WHITE);
        mWebView.setWebViewClient(new WebViewClientDemo());
        // The bridge is registered before the first load, so the home page can call appfun right
        // away.
        mWebView.addJavascriptInterface(new JsObject(), "appfun");
        mWebView.loadData("", "text/html", null);
        mWebView.loadUrl(HOME_URL);

        //启动服务
        Intent intent = new Intent();
        // The package and action together make the intent explicit, aimed at the printer service.
        // startService keeps the service running apart from this binding.
        intent.setPackage("woyou.aidlservice.jiuiv5");
        intent.setAction("woyou.aidlservice.jiuiv5.IWoyouService");
        startService(intent);
        bindService(intent, connService, Context.BIND_AUTO_CREATE);

        // The Handler is created on the main thread inside onCreate, so the check runs there after
        // 5000 ms. It fires once and is not retried, even if the page becomes ready later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!webViewReady){
                    Toast.makeText(getApplicationContext(),"请检查您的网络",Toast.LENGTH_SHORT).show();
                }
            }
        },5000);
    }

    @Override
    protected void onDestroy() {
        // Pairs with bindService in onCreate. The service was also started with startService, and
        // unbinding does not stop it.
        unbindService(connService);
        super.onDestroy();
    }

    /**
     * Adds or removes the "appfun" bridge on each navigation, depending on whether the target host
     * matches the home URL's host.
     */
    class WebViewClientDemo extends WebViewClient {

        /**
         * Changes the bridge before loading, because an interface added or removed takes effect on
         * the next page load. Returning true after loadUrl means the WebView does not also load
         * the URL itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (isHomeHost(url)) {
                view.addJavascriptInterface(new JsObject(), "appfun");
            } else {
                view.removeJavascriptInterface("appfun");
            }
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Registers the bridge again after a home-host page finishes, so a later reload keeps
            // it. Non-home pages are not handled here, so the removal in shouldOverrideUrlLoading
            // stays in effect for them.
            if (isHomeHost(url)) {
                mWebView.addJavascriptInterface(new JsObject(), "appfun");
            }
        }

        /**
         * A null URL, or one with no host such as a data URL, never matches. Letter case is
         * ignored, and the scheme and port are not compared, so the same host over https also
         * counts.
         */
        private boolean isHomeHost(String url) {
            String host = url == null ? null : Uri.parse(url).getHost();
            return host != null && host.equalsIgnoreCase(Uri.parse(HOME_URL).getHost());
        }
    }

}
