package com.iflytek.xiri3.open.b;

/**
 * A reply or push from the service.
 */
public interface IResult {

    /**
     * The message type ("_type").
     */
    int getType();

    /**
     * The status ("_status").
     */
    int getStatus();

    /**
     * Legal: the message carries a type.
     */
    boolean isLegal();
}
