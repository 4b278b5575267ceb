/*
 * Builds message text lazily as a tree: each node holds either a format string with args or any
 * other value, plus appended child nodes, and toString renders its own text followed by each
 * child's text in append order, caching the result.
 */
package com.obdetro.react.monitor;

import java.util.ArrayList;
import java.util.List;

public class Message2 {
    private List<Message2> children;
    private final Object value;
    private final Object[] args;
    private String text;
    private boolean dirty = false;

    public Message2() {
        this.value = "";
        this.args = null;
    }

    public Message2(String format, Object... args) {
        if (format == null) {
            throw new NullPointerException("format不能为null");
        }
        this.value = format;
        this.args = args;
    }

    public Message2(Object value) {
        this.value = value;
        this.args = null;
    }

    public Message2 append(String message) {
        // Overload resolution picks the Message2(Object) constructor here, not the format one, so
        // the string is used literally, e.g. "50%" is never run through String.format.
        return append(new Message2(message));
    }

    public Message2 append(Message2 message) {
        if (children == null) {
            children = new ArrayList<>();
        }
        dirty = true;
        children.add(message);
        return this;
    }

    @Override
    public String toString() {
        // Rebuilds on the first call or after an append to this node; an append to a child alone
        // does not mark this node dirty, so a cached parent keeps the child's old text.
        if (text == null || dirty) {
            if (this.value instanceof String) {
                if (args == null || args.length == 0) {
                    text = (String) value;
                } else {
                    // Example: format "%d items" with args {3} renders "3 items".
                    text = String.format((String) value, args);
                }
            } else {
                text = value.toString();
            }
            if (children != null) {
                StringBuilder sb = new StringBuilder(text);
                for (Message2 node : children) {
                    sb.append(node);
                }
                text = sb.toString();
            }
            dirty = false;
        }
        return text;
    }
}
