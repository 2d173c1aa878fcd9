/*
 * Keeps the app id and package, and builds new bundles from them: the identity alone, or the
 * identity plus "_type".
 */
package com.iflytek.xiri3.open.b;

import android.os.Bundle;

/**
 * Builds the bundles the library sends: who the app is, and the type of each call.
 */
public class MsgHelper {

    private String mAppId;

    private String mPkg;

    public void setAppId(String appId) {
        mAppId = appId;
    }

    public void setPkg(String pkg) {
        mPkg = pkg;
    }

    /**
     * The app's identity, as given to the bind intent.
     */
    public Bundle getBundle() {
        // A new bundle on each call, so keys a caller adds never leak into another message. Unset
        // fields are put as null.
        Bundle bundle = new Bundle();
        bundle.putString("_appid", mAppId);
        bundle.putString("_pkg", mPkg);
        return bundle;
    }

    /**
     * The app's identity and the call's type.
     */
    public Bundle getBundle(int type) {
        Bundle bundle = getBundle();
        bundle.putInt("_type", type);
        return bundle;
    }

    @Override
    public String toString() {
        return "appId=" + mAppId + ", pkg=" + mPkg;
    }
}
