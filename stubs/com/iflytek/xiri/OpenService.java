/*
 * Stand-in for the assistant app's open-platform service (package com.iflytek.xiri), which can't
 * be had here. It authenticates an app, answers its feature calls, records what it received and
 * pushes results to it. Robolectric plays the host: install() leads the bind intent and the
 * binder provider's authority to it, and await() runs its loopers.
 */
package com.iflytek.xiri;

import static org.robolectric.Shadows.shadowOf;

import a.a.a.IOPCallback;
import a.a.a.IOpenPlatform;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

public class OpenService extends IOpenPlatform.Stub {

    private final String mAppId;

    private final int mApiLevel;

    /**
     * The app's push channel: its callback in bound-service mode, or its binder in provider mode.
     */
    private volatile IOPCallback mCallback;

    private volatile IOpenPlatform mAppBinder;

    private volatile boolean mAuthPass;

    private volatile DeathRecipient mDeathRecipient;

    /**
     * Every feature message received, in order.
     */
    public final List<Bundle> received = new CopyOnWriteArrayList<>();

    public OpenService(String appId, int apiLevel) {
        mAppId = appId;
        mApiLevel = apiLevel;
    }

    /**
     * Installs this service as the host would: the bind intent and the provider lead to it.
     */
    public void install(Application app, boolean parcelable) {
        Intent intent = new Intent("com.iflytek.xiri.openplatform").setPackage("com.iflytek.xiri");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.iflytek.xiri", getClass().getName()), this);
        ShadowContentResolver.registerProviderInternal("com.iflytek.xiri.open.binder",
                new BinderProvider(this, parcelable));
    }

    /**
     * Lets the host's loopers, the main one and the library's worker, run until done holds and
     * none of them has work left.
     */
    public static void await(BooleanSupplier done) {
        int rounds = 0;
        do {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        } while (++rounds < 100 && !(done.getAsBoolean() && ShadowLooper.getAllLoopers()
                .stream().allMatch(looper -> shadowOf(looper).isIdle())));
    }

    /**
     * Unlike android.os.Binder, whose linkToDeath does nothing for an object in the caller's own
     * process, this stub keeps the recipient so that die() can call it.
     */
    @Override
    public void linkToDeath(DeathRecipient recipient, int flags) {
        mDeathRecipient = recipient;
    }

    /**
     * The service's process dies: the app's death recipient hears of it.
     */
    public void die() {
        if (mDeathRecipient != null) {
            mDeathRecipient.binderDied();
        }
    }

    @Override
    public Bundle auth(Bundle data, IOPCallback callback) {
        IBinder binder = data.getBinder("binder");
        mCallback = callback;
        mAppBinder = IOpenPlatform.Stub.asInterface(binder);
        mAuthPass = mAppId.equals(data.getString("_appid"))
                && !TextUtils.isEmpty(data.getString("_pkg"));

        final Bundle verdict = new Bundle();
        verdict.putInt("_type", 1001);
        verdict.putInt("_status", mAuthPass ? 1 : 2);
        // The verdict follows the reply.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                push(verdict);
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            }
        });

        Bundle reply = new Bundle();
        reply.putInt("_type", 1001);
        reply.putInt("_api", mApiLevel);
        return reply;
    }

    @Override
    public Bundle send(Bundle data) {
        if (!mAuthPass) {
            return null;
        }
        received.add(data);
        Bundle reply = new Bundle();
        reply.putInt("_type", data.getInt("_type"));
        reply.putInt("_status", 1);
        return reply;
    }

    /**
     * Pushes a bundle to the app, as the service does when it has a result for a feature.
     */
    public void push(Bundle bundle) throws RemoteException {
        if (mAppBinder != null) {
            mAppBinder.send(bundle);
        } else if (mCallback != null) {
            mCallback.onPush(bundle);
        }
    }
}
