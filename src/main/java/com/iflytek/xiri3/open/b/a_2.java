package com.iflytek.xiri3.open.b;

import android.os.Bundle;

/**
 * A reply or push read from its bundle.
 */
public class a_2 implements b {

    private final Bundle mBundle;

    public a_2(Bundle bundle) {
        mBundle = bundle;
    }

    @Override
    public int a() {
        return mBundle.getInt("_type", 0);
    }

    @Override
    public int d() {
        return mBundle.getInt("_status", 0);
    }

    @Override
    public boolean i() {
        return a() > 0;
    }

    @Override
    public String toString() {
        return "Result" + mBundle;
    }
}
