package com.iflytek.xiri3.open.features.input;

import android.os.Bundle;

import com.iflytek.xiri3.open.callback.XiriOpCallback;

/**
 * The input feature.
 */
public interface IInput {

    /**
     * Sends msg to the service; callback gets the reply's status and this feature's pushes.
     * Returns whether a reply came.
     */
    boolean send(Bundle msg, XiriOpCallback callback);
}
