package com.iflytek.xiri3.open.b;

/**
 * A reply or push from the service.
 */
public interface b {

    /**
     * The message type ("_type").
     */
    int a();

    /**
     * The status ("_status").
     */
    int d();

    /**
     * Legal: the message carries a type.
     */
    boolean i();
}
