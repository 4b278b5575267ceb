/*
 * A Message2 whose append(Message2) always throws a RuntimeException, so shared constants such as
 * NULL and PLACEHOLDER cannot gain children; append(String) ends up there too.
 */
package com.obdetro.react.monitor;

public class ImmutableMessage extends Message2 {
    public final static ImmutableMessage NULL = new ImmutableMessage("null");

    public final static ImmutableMessage PLACEHOLDER = new ImmutableMessage("__");

    public ImmutableMessage() {
    }

    public ImmutableMessage(String format, Object... args) {
        super(format, args);
    }

    public ImmutableMessage(Object value) {
        super(value);
    }

    @Override
    public Message2 append(Message2 message) {
        throw new RuntimeException("此对象不可改变!");
    }
}
