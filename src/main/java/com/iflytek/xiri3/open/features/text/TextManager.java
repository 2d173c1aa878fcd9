/*
 * Gives the text interface its behavior, including invalid, entirely through FeatureManager, which
 * does the sending and push delivery.
 */
package com.iflytek.xiri3.open.features.text;

import com.iflytek.xiri3.open.a.FeatureManager;
import com.iflytek.xiri3.open.a.IOpenAgent;

public class TextManager extends FeatureManager implements IText {

    public TextManager(int type, IOpenAgent agent) {
        super(type, agent);
    }
}
