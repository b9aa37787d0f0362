/*
 * Row holder contract: report id and position, and toggle the activated and selectable display
 * states.
 */
package com.zalvono.dsnote.adapters.choicemode;

public interface SelectableHolder {
    long getItemId();

    int getPosition();

    void setActivated(boolean activated);

    void setSelectable(boolean selectable);
}
