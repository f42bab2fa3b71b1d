/*
 * Keeps only the class name and message of a throwable, without its stack or cause, in
 * serializable form. For example, an IllegalStateException("closed") gives the name
 * "java.lang.IllegalStateException" and the message "closed"; the message can be null.
 */
package com.ai.aif.log4x.message.format.misc;

import java.io.Serializable;

/**
 * 报错的exception名称和信息
 */
public class Thrown implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    private final String message;

    public Thrown(Throwable throwable) {
        this.name = throwable.getClass().getName();
        this.message = throwable.getMessage();
    }

    public String getName() {
        return name;
    }

    public String getMessage() {
        return message;
    }
}
