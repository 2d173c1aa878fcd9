/*
 * Gives the UI event interface its behavior entirely through FeatureManager, which does all
 * sending and push delivery for this feature.
 */
package com.iflytek.xiri3.open.features.ui;

import com.iflytek.xiri3.open.a.FeatureManager;
import com.iflytek.xiri3.open.a.IOpenAgent;

public class UiEventManager extends FeatureManager implements IUiEvent {

    public UiEventManager(int type, IOpenAgent agent) {
        super(type, agent);
    }
}
