/*
 * Reads "_type" and "_status" from its bundle, each 0 when absent.
 */
package com.iflytek.xiri3.open.b;

import android.os.Bundle;

/**
 * A reply or push read from its bundle.
 */
public class BaseResult implements IResult {

    private final Bundle mBundle;

    public BaseResult(Bundle bundle) {
        mBundle = bundle;
    }

    @Override
    public int getType() {
        return mBundle.getInt("_type", 0);
    }

    @Override
    public int getStatus() {
        return mBundle.getInt("_status", 0);
    }

    @Override
    public boolean isLegal() {
        // A message whose "_type" is missing, 0 or negative is not legal.
        return getType() > 0;
    }

    @Override
    public String toString() {
        return "Result" + mBundle;
    }
}
