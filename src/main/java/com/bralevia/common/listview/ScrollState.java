/*
 * Three scroll states passed to onUpOrCancelMotionEvent: STOP, UP and DOWN.
 */
package com.bralevia.common.listview;

public enum ScrollState {
    STOP, UP, DOWN
}
