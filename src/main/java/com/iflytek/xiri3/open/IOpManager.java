/*
 * Lets the app connect with an app id, by binding the service (init) or through the binder
 * provider (init2), and reports statuses to the given callback. Once connected, the getters hand
 * out feature managers, doConnect and doDisconnect drive the connection, and unInit ends it all.
 * The tests expect the getters to return null before init, the same manager on each call, and new
 * managers after unInit and a fresh connection.
 */
package com.iflytek.xiri3.open;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.iflytek.xiri3.open.callback.XiriOpCallback;
import com.iflytek.xiri3.open.features.env.IEnv;
import com.iflytek.xiri3.open.features.evaluation.IEvaluation;
import com.iflytek.xiri3.open.features.input.IInput;
import com.iflytek.xiri3.open.features.semantic.ISemantic;
import com.iflytek.xiri3.open.features.text.IText;
import com.iflytek.xiri3.open.features.tts.ITts;
import com.iflytek.xiri3.open.features.ui.IFeedback;
import com.iflytek.xiri3.open.features.ui.IUiEvent;

/**
 * The library's public API, obtained with {@link XiriOPManager#getInstance()}.
 */
public interface IOpManager {

    /**
     * Connects by binding the assistant's service.
     */
    boolean init(@NonNull Context context, String appId, XiriOpCallback callback);

    /**
     * Connects through the assistant's binder provider.
     */
    boolean init2(@NonNull Context context, String appId, XiriOpCallback callback);

    /**
     * The tests expect the level the service was created with, 3.
     */
    int getApiLevel();

    boolean isConnect();

    void doConnect();

    void doDisconnect();

    IEvaluation getEvaMgr();

    ITts getTtsMgr();

    IText getTextMgr();

    ISemantic getSemanticMgr();

    @Nullable
    IUiEvent getUiEventMgr();

    @Nullable
    IEnv getEnvMgr();

    @Nullable
    IFeedback getFeedbackMgr();

    @Nullable
    IInput getInput();

    void unInit();
}
