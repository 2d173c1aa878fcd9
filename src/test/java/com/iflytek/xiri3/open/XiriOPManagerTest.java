/*
 * Robolectric tests of the manager against a service installed into the application. They cover
 * connecting in both modes, refused and empty-id auth, disconnects driven by the background and by
 * the service, reconnection in the foreground after 500 ms, the start broadcast, getter lifetimes,
 * replies only after auth, push delivery on the main thread, recovery and unInit. Each test gets a
 * new activity and a service for APP_ID at level 3. tearDown ends each test with unInit and a wait
 * for disconnection, so no connection carries into the next test. The connect, reconnect and
 * disconnect helpers block on the recorded statuses.
 */
package com.iflytek.xiri3.open;

import static com.iflytek.xiri.OpenService.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.iflytek.xiri.BinderProvider;
import com.iflytek.xiri.OpenService;
import com.iflytek.xiri3.open.callback.XiriOpCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class XiriOPManagerTest {

    private static final String APP_ID = "test-app";

    private final IOpManager manager = XiriOPManager.getInstance();

    /**
     * Records, in order, every status the app callback gets. Appends may come from threads other
     * than the test's, which the await checks then read.
     */
    private final List<Integer> statuses = new CopyOnWriteArrayList<>();

    private final XiriOpCallback callback = statuses::add;

    private ActivityController<Activity> controller;

    private Activity activity;

    private Application app;

    private OpenService service;

    @Before
    public void setUp() {
        // Created but not started, so the foreground count stays at 0 until controller.start.
        controller = Robolectric.buildActivity(Activity.class).create();
        activity = controller.get();
        app = activity.getApplication();
        service = new OpenService(APP_ID, 3);
        // false picks the binder form the provider answers with. The provider test reinstalls with
        // true for the BinderWrapper form.
        service.install(app, false);
    }

    @After
    public void tearDown() {
        manager.unInit();
        await(() -> !manager.isConnect());
    }

    private void connect(boolean provider) {
        statuses.clear();
        if (provider) {
            manager.init2(activity, APP_ID, callback);
        } else {
            manager.init(activity, APP_ID, callback);
        }
        // Returns only after auth has passed, so features are usable from here on.
        await(() -> statuses.contains(103));
    }

    private void reconnect() {
        statuses.clear();
        manager.doConnect();
        await(() -> statuses.contains(103));
        // Expects exactly connected, then auth passed, with nothing in between.
        assertEquals(Arrays.asList(200, 103), statuses);
    }

    private void disconnect() {
        manager.doDisconnect();
        await(() -> statuses.contains(0));
        assertFalse(manager.isConnect());
    }

    private static Bundle message(int type, int status) {
        Bundle bundle = new Bundle();
        bundle.putInt("_type", type);
        bundle.putInt("_status", status);
        return bundle;
    }

    private static Bundle open() {
        Bundle bundle = new Bundle();
        bundle.putString("_action", "1");
        return bundle;
    }

    @Test
    public void initBindsTheServiceAndPassesAuth() {
        connect(false);
        assertEquals(Arrays.asList(200, 103), statuses);
        assertTrue(manager.isConnect());
        assertEquals(3, manager.getApiLevel());
    }

    @Test
    public void initRejectsAForeignContextAndAnEmptyAppId() {
        // A ContextWrapper around the application is refused outright: init returns false.
        assertFalse(manager.init(new ContextWrapper(app), APP_ID, callback));

        // An empty app id is accepted by init, but only 100 is reported and no connection follows.
        assertTrue(manager.init(activity, "", callback));
        await(() -> statuses.contains(100));
        assertEquals(Arrays.asList(100), statuses);
        assertFalse(manager.isConnect());
    }

    @Test
    public void init2ConnectsThroughTheProviderInEachBinderForm() {
        connect(true);
        assertEquals(Arrays.asList(200, 103), statuses);

        // The provider answers in the Parcelable form.
        manager.unInit();
        await(() -> !manager.isConnect());
        service.install(app, true);
        connect(true);
        assertEquals(Arrays.asList(200, 103), statuses);

        // The provider hands out a binder of another process, reached through the proxy.
        manager.unInit();
        await(() -> !manager.isConnect());
        // A plain Binder has no attached interface, so asInterface wraps it in Proxy and every
        // call crosses transact before reaching the service.
        ShadowContentResolver.registerProviderInternal("com.iflytek.xiri.open.binder",
                new BinderProvider(new Binder() {
                    @Override
                    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                            throws RemoteException {
                        return service.transact(code, data, reply, flags);
                    }
                }, false));
        connect(true);
        assertEquals(Arrays.asList(200, 103), statuses);
        assertTrue(manager.getTextMgr().send(open(), null));
        // After the open, the test expects the service to have recorded exactly one message.
        assertEquals(1, service.received.size());
    }

    @Test
    public void refusedAuthReports101AndDisconnects() {
        // The service expects another app id, so auth with APP_ID is refused: 200, then 101, then
        // 0 when the connection drops.
        new OpenService("another-app", 3).install(app, false);
        manager.init(activity, APP_ID, callback);
        await(() -> statuses.contains(0));
        assertEquals(Arrays.asList(200, 101, 0), statuses);
        assertFalse(manager.isConnect());
    }

    @Test
    public void disconnectThenConnectAgain() {
        connect(true);
        disconnect();
        reconnect();
    }

    @Test
    public void backgroundDisconnectsAndForegroundReconnectsAfter500ms() {
        connect(false);
        // Start then stop takes the count from 1 to 0, which sends onBackground and then a
        // disconnect reporting 0.
        controller.start();
        controller.stop();
        await(() -> statuses.contains(0));
        assertFalse(manager.isConnect());

        statuses.clear();
        controller.start();
        // After the new start, nothing happens for 499 ms. The next 1 ms reaches 500, and the
        // reconnect runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertTrue(statuses.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        await(() -> statuses.contains(103));
        assertEquals(Arrays.asList(200, 103), statuses);
    }

    @Test
    public void startBroadcastConnectsOnlyInTheForeground() {
        connect(false);
        disconnect();
        statuses.clear();
        Intent start = new Intent("com.iflytek.xiri.openplatform.START");

        // With no started activity, the broadcast must leave the status list empty.
        app.sendBroadcast(start);
        await(() -> false);
        assertTrue(statuses.isEmpty());

        // Once an activity is started, the same broadcast connects.
        controller.start();
        app.sendBroadcast(start);
        await(() -> statuses.contains(103));
        assertEquals(Arrays.asList(200, 103), statuses);
    }

    @Test
    public void gettersGiveOneManagerATypeUntilUnInit() {
        assertNull(manager.getTextMgr());
        assertNull(manager.getInput());

        connect(false);
        Object[] first = {manager.getTextMgr(), manager.getTtsMgr(), manager.getSemanticMgr(),
                manager.getEvaMgr(), manager.getUiEventMgr(), manager.getEnvMgr(),
                manager.getFeedbackMgr(), manager.getInput()};
        // distinct runs before the null filter, so a count of 8 requires eight different non-null
        // managers.
        assertEquals(8, Arrays.stream(first).distinct().filter(m -> m != null).count());
        assertSame(first[0], manager.getTextMgr());
        assertSame(first[7], manager.getInput());

        manager.unInit();
        connect(false);
        // After unInit and a new connection, the getter gives a new manager.
        assertNotSame(first[0], manager.getTextMgr());
    }

    @Test
    public void featureRequestGetsItsReplyOnlyAfterAuth() {
        List<Integer> replies = new CopyOnWriteArrayList<>();
        manager.init(activity, APP_ID, callback);
        // Connected, auth not run yet.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(manager.isConnect());
        // With no reply, send returns false, the callback is never called and the service records
        // nothing.
        assertFalse(manager.getTtsMgr().send(new Bundle(), replies::add));
        assertTrue(service.received.isEmpty());

        await(() -> statuses.contains(103));
        assertTrue(manager.getTtsMgr().send(new Bundle(), replies::add));
        // The reply's status, 1, reaches the callback, and the tts manager's message carries type
        // 2100.
        assertEquals(Arrays.asList(1), replies);
        assertEquals(2100, service.received.get(0).getInt("_type"));
    }

    @Test
    public void pushReachesItsManagerOnTheMainThreadAndAnIllegalPushDisconnects()
            throws Exception {
        connect(true);
        List<Boolean> onMain = new CopyOnWriteArrayList<>();
        manager.getEnvMgr().send(new Bundle(),
                status -> onMain.add(status == 5 && Looper.myLooper() == Looper.getMainLooper()));
        service.push(message(2500, 5));
        await(() -> onMain.size() == 2);
        assertEquals(Arrays.asList(false, true), onMain);

        // An empty bundle has no "_type", so it is not legal, and the test expects a disconnect
        // reporting 0.
        service.push(new Bundle());
        await(() -> statuses.contains(0));
        assertFalse(manager.isConnect());
    }

    @Test
    public void recoveryReopensOnlyTheFeatureOpenedLast() {
        connect(false);
        // Both features are opened. After reconnecting, only the semantic manager's type 2200 is
        // sent again.
        manager.getTextMgr().send(open(), null);
        manager.getSemanticMgr().send(open(), null);
        disconnect();

        service.received.clear();
        reconnect();
        await(() -> !service.received.isEmpty());
        assertEquals(1, service.received.size());
        assertEquals(2200, service.received.get(0).getInt("_type"));
    }

    @Test
    public void serviceDisconnectAndBinderDeathReportZero() {
        connect(false);
        // Calls the recorded service connection's onServiceDisconnected, as the system would when
        // the service goes away.
        shadowOf(app).getBoundServiceConnections().get(0)
                .onServiceDisconnected(new ComponentName("com.iflytek.xiri", "OpenService"));
        await(() -> statuses.contains(0));
        assertFalse(manager.isConnect());

        manager.unInit();
        connect(true);
        // In provider mode, the death of the service's binder must also report 0.
        service.die();
        await(() -> statuses.contains(0));
        assertFalse(manager.isConnect());
    }

    @Test
    public void unInitDisconnectsAndSilencesTheApp() throws Exception {
        connect(false);
        List<Integer> pushes = new CopyOnWriteArrayList<>();
        manager.getTextMgr().send(open(), pushes::add);

        manager.unInit();
        // After unInit this push reaches no callback. pushes keeps only the open's reply status 1,
        // and statuses gets no 0.
        service.push(message(2000, 5));
        await(() -> false);
        assertFalse(manager.isConnect());
        assertEquals(Arrays.asList(200, 103), statuses);
        assertEquals(Arrays.asList(1), pushes);
    }
}
