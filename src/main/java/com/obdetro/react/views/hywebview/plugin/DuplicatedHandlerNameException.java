package com.obdetro.react.views.hywebview.plugin;

/**
 * A handler name was registered twice on the same web view.
 */
public class DuplicatedHandlerNameException extends Exception {
    /**
     * Thrown by HandlerRegistry.registerHandler. The message carries the name.
     */
    public DuplicatedHandlerNameException(String handlerName) {
        super("Duplicated handler name: " + handlerName);
    }
}
