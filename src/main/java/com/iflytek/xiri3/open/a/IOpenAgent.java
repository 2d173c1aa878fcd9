/*
 * The path a feature manager's bundle takes to the service, tagged with the manager's type; null
 * means no reply.
 */
package com.iflytek.xiri3.open.a;

import android.os.Bundle;

import com.iflytek.xiri3.open.b.IResult;

/**
 * Sends a feature's message to the service under its type; returns the reply, or null.
 */
public interface IOpenAgent {

    IResult send(int type, Bundle msgBundle);
}
