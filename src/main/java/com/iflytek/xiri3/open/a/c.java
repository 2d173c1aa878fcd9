package com.iflytek.xiri3.open.a;

import android.os.Bundle;

/**
 * Sends a feature's message to the service under its type; returns the reply, or null.
 */
public interface c {

    com.iflytek.xiri3.open.b.b a(int type, Bundle msgBundle);
}
