package com.iflytek.xiri3.open.features.input;

import com.iflytek.xiri3.open.a.c;

public class a_2 extends com.iflytek.xiri3.open.a.a_2 implements IInput {

    public a_2(int type, c agent) {
        super(type, agent);
    }
}
