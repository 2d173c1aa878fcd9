/*
 * A single method that serves both connection statuses and the statuses of a feature's replies and
 * pushes.
 */
package com.iflytek.xiri3.open.callback;

/**
 * Status callback: 0 disconnected, 100 no appId, 101 auth refused, 102 auth in progress,
 * 103 auth passed, 200 connected, 201 connect error; a feature's callback gets its replies' and
 * pushes' status.
 */
public interface XiriOpCallback {

    void onStatusChanged(int status);
}
