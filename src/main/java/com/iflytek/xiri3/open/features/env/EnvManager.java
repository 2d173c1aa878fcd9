/*
 * Gives the environment interface its behavior entirely through FeatureManager, which does all
 * sending and push delivery.
 */
package com.iflytek.xiri3.open.features.env;

import com.iflytek.xiri3.open.a.FeatureManager;
import com.iflytek.xiri3.open.a.IOpenAgent;

public class EnvManager extends FeatureManager implements IEnv {

    public EnvManager(int type, IOpenAgent agent) {
        super(type, agent);
    }
}
