/*
 * Lists the gesture kinds that a guide item can demonstrate.
 */
package com.example.crowdsolver.ui.components

enum class GestureType {
    DOUBLE_TAP,
    SWIPE_HORIZONTAL,
    SWIPE_DOWN,
    PINCH,
    PULL_DOWN,
    LONG_PRESS
}
