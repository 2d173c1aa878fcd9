/*
 * Gives the semantic interface its behavior, including invalid, entirely through FeatureManager,
 * which does all sending and push delivery.
 */
package com.iflytek.xiri3.open.features.semantic;

import com.iflytek.xiri3.open.a.FeatureManager;
import com.iflytek.xiri3.open.a.IOpenAgent;

public class SemanticManager extends FeatureManager implements ISemantic {

    public SemanticManager(int type, IOpenAgent agent) {
        super(type, agent);
    }
}
