package com.iflytek.xiri3.open.features.semantic;

import android.os.Bundle;

import com.iflytek.xiri3.open.callback.XiriOpCallback;

/**
 * The semantic feature.
 */
public interface ISemantic {

    /**
     * Sends msg to the service; callback gets the reply's status and this feature's pushes.
     * Returns whether a reply came.
     */
    boolean send(Bundle msg, XiriOpCallback callback);

    /**
     * Forgets the open message, so recovery does not re-open this feature.
     */
    void invalid();
}
