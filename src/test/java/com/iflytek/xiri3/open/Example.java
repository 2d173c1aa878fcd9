/*
 * Builds an activity and installs the service for "example-app" at API level 3. It then
 * initializes in bound-service mode and waits for status 103 before opening the text feature with
 * "_action" "1". The service then pushes a bundle of type 2000 with status 5, and the text
 * callback receives that status. Finally unInit runs, and the test waits until the manager reports
 * that it is not connected.
 */
package com.iflytek.xiri3.open;

import android.app.Activity;
import android.os.Bundle;

import com.iflytek.xiri.OpenService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An app using the library against the service stand-in: connects, opens the text feature and
 * gets a text result pushed by the service. Run with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // Uses the same app id that init is given. With a different id, auth is refused (101), as
        // refusedAuthReports101AndDisconnects shows.
        OpenService service = new OpenService("example-app", 3);
        service.install(activity.getApplication(), false);

        List<Integer> statuses = new CopyOnWriteArrayList<>();
        IOpManager manager = XiriOPManager.getInstance();
        manager.init(activity, "example-app", status -> {
            System.out.println("status: " + status);
            statuses.add(status);
        });
        // Features are used only after 103 (auth passed). Before it, a send gets no reply.
        OpenService.await(() -> statuses.contains(103));
        System.out.println("api level: " + manager.getApiLevel());

        Bundle open = new Bundle();
        open.putString("_action", "1");
        List<Integer> results = new CopyOnWriteArrayList<>();
        // The callback first gets the reply's status; the later push adds 5.
        boolean sent = manager.getTextMgr().send(open, status -> {
            System.out.println("text feature got: " + status);
            results.add(status);
        });
        System.out.println("text feature opened: " + sent);

        Bundle result = new Bundle();
        // Type 2000 routes this push to the text manager, whose callback records the status 5.
        result.putInt("_type", 2000);
        result.putInt("_status", 5);
        service.push(result);
        OpenService.await(() -> results.contains(5));

        manager.unInit();
        OpenService.await(() -> !manager.isConnect());
        System.out.println("connected after unInit: " + manager.isConnect());
    }
}
