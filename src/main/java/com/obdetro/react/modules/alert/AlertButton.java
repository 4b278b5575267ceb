package com.obdetro.react.modules.alert;

/**
 * A button of an AlertView: its title and the index the caller gave it.
 */
public class AlertButton {
    /**
     * The caller's own index, independent of the position the button is shown at.
     */
    private final int index;
    private final String title;

    public AlertButton(int index, String title) {
        this.index = index;
        this.title = title;
    }

    public int getIndex() {
        return index;
    }

    public String getTitle() {
        return title;
    }
}
