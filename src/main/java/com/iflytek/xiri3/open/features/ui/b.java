package com.iflytek.xiri3.open.features.ui;

import com.iflytek.xiri3.open.a.c;

public class b extends com.iflytek.xiri3.open.a.a_2 implements IUiEvent {

    public b(int type, c agent) {
        super(type, agent);
    }
}
