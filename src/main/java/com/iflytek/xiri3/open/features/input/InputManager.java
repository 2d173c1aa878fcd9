/*
 * Gives the input interface its behavior entirely through FeatureManager, which does all sending
 * and push delivery for this feature.
 */
package com.iflytek.xiri3.open.features.input;

import com.iflytek.xiri3.open.a.FeatureManager;
import com.iflytek.xiri3.open.a.IOpenAgent;

public class InputManager extends FeatureManager implements IInput {

    public InputManager(int type, IOpenAgent agent) {
        super(type, agent);
    }
}
