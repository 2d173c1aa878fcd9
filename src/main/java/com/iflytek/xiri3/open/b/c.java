package com.iflytek.xiri3.open.b;

import android.os.Bundle;

/**
 * Builds the bundles the library sends: who the app is, and the type of each call.
 */
public class c {

    private String mAppId;

    private String mPkg;

    public void a(String appId) {
        mAppId = appId;
    }

    public void b(String pkg) {
        mPkg = pkg;
    }

    /**
     * The app's identity, as given to the bind intent.
     */
    public Bundle a() {
        Bundle bundle = new Bundle();
        bundle.putString("_appid", mAppId);
        bundle.putString("_pkg", mPkg);
        return bundle;
    }

    /**
     * The app's identity and the call's type.
     */
    public Bundle a(int type) {
        Bundle bundle = a();
        bundle.putInt("_type", type);
        return bundle;
    }

    @Override
    public String toString() {
        return "appId=" + mAppId + ", pkg=" + mPkg;
    }
}
