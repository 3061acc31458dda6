/*
 * Starts MainActivity under Robolectric with a given printer object registered as the target of
 * the activity's service bind, then drives the page's JavaScript bridge by hand. MainActivityTest
 * reuses the helpers here. start has to register the bind target before setup creates the
 * activity. The start test prints the loaded URL. It then either lets five seconds of main-looper
 * time pass when no ticket file is given, or calls ready and print with that file's text, and
 * finally prints the latest toast if there is one.
 */
package com.drabenex.guoshutong;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import woyou.aidlservice.jiuiv5.StandInPrinter;

/**
 * The start: plays the host's part (the printer service binding) and the shop's page (ready, then print).
 * mvn -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false -Dprint=TYPE -Dticket=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    static final String PRINTER = "woyou.aidlservice.jiuiv5";

    static MainActivity start(StandInPrinter printer) {
        // The bind only reaches the printer when the activity's intent equals this one, package
        // and action both.
        Intent intent = new Intent().setPackage(PRINTER).setAction(PRINTER + ".IWoyouService");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(PRINTER, StandInPrinter.class.getName()), printer);
        // setup runs the activity through create, start and resume, so the bridge and the bind
        // exist when it returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.wv_view);
    }

    static MainActivity.JsObject page(MainActivity activity) {
        // Gives null once the "appfun" interface has been removed, as happens after leaving the
        // home host.
        return (MainActivity.JsObject) shadowOf(webView(activity)).getJavascriptInterface("appfun");
    }

    static void idleFiveSeconds() {
        // Advances the main looper's clock five seconds and runs every task posted to come due in
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = start(new StandInPrinter());
        System.out.println(shadowOf(webView(activity)).getLastLoadedUrl());
        // With -Dticket=FILE the file's name becomes the third print argument and its text the
        // fourth; -Dprint picks the type and is null when unset.
        String ticket = System.getProperty("ticket", "");
        if (ticket.isEmpty()) {
            idleFiveSeconds();
        } else {
            MainActivity.JsObject page = page(activity);
            page.ready();
            page.print(System.getProperty("print"), "ticket", Path.of(ticket).getFileName().toString(),
                    Files.readString(Path.of(ticket)));
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println(ShadowToast.getTextOfLatestToast());
        }
    }
}
