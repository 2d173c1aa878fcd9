/*
 * Gives the text to speech interface its behavior entirely through FeatureManager, which does all
 * sending and push delivery.
 */
package com.iflytek.xiri3.open.features.tts;

import com.iflytek.xiri3.open.a.FeatureManager;
import com.iflytek.xiri3.open.a.IOpenAgent;

public class TtsManager extends FeatureManager implements ITts {

    public TtsManager(int type, IOpenAgent agent) {
        super(type, agent);
    }
}
