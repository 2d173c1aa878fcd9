/*
 * Holds one feature's type, the shared agent, the newest callback and the last open message. send
 * records the callback, keeps an open message, and sends through the agent. A null reply returns
 * false and never calls the callback; otherwise the callback gets the reply's status. Pushes of
 * this type reach the current callback through onResult. recovery replays the kept open message
 * with that callback. invalid drops the message, and unInit drops the message and the callback.
 */
package com.iflytek.xiri3.open.a;

import android.os.Bundle;

import com.iflytek.xiri3.open.b.IResult;
import com.iflytek.xiri3.open.callback.XiriOpCallback;

/**
 * A feature manager: sends its messages through the agent, hands its replies and pushes to the
 * app's callback, and re-sends its open message after each passed auth.
 */
public abstract class FeatureManager {

    private final int mType;

    private final IOpenAgent mAgent;

    /**
     * Volatile so a callback set by send on one thread is seen by onResult on another.
     */
    private volatile XiriOpCallback mCallback;

    /**
     * The message that opened the feature ("_action" "1"), kept for recovery.
     */
    private volatile Bundle mOpenMsg;

    public FeatureManager(int type, IOpenAgent agent) {
        mType = type;
        mAgent = agent;
    }

    public boolean send(Bundle msg, XiriOpCallback callback) {
        // Replaced on every call, even when the send fails, so pushes always go to the most recent
        // callback.
        mCallback = callback;
        // A bundle with "_action" "1" is kept. A bundle with "0", or with no "_action", is not
        // kept, and a later open replaces an earlier one.
        if (msg != null && "1".equals(msg.getString("_action"))) {
            mOpenMsg = msg;
        }
        IResult reply = mAgent.send(mType, msg);
        if (reply == null) {
            return false;
        }
        if (callback != null) {
            callback.onStatusChanged(reply.getStatus());
        }
        return true;
    }

    /**
     * Recovery: re-sends the open message, if any.
     */
    public void recovery() {
        // Read once into a local, so a concurrent invalid or unInit cannot null the field between
        // the check and the send.
        Bundle msg = mOpenMsg;
        if (msg != null) {
            send(msg, mCallback);
        }
    }

    /**
     * A push of this manager's type.
     */
    public void onResult(IResult result) {
        XiriOpCallback callback = mCallback;
        if (callback != null) {
            callback.onStatusChanged(result.getStatus());
        }
    }

    public void invalid() {
        mOpenMsg = null;
    }

    public void unInit() {
        mOpenMsg = null;
        mCallback = null;
    }
}
