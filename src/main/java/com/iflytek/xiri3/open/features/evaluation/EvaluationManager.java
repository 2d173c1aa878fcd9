/*
 * Gives the evaluation interface its behavior entirely through FeatureManager, which does all
 * sending and push delivery.
 */
package com.iflytek.xiri3.open.features.evaluation;

import com.iflytek.xiri3.open.a.FeatureManager;
import com.iflytek.xiri3.open.a.IOpenAgent;

public class EvaluationManager extends FeatureManager implements IEvaluation {

    public EvaluationManager(int type, IOpenAgent agent) {
        super(type, agent);
    }
}
