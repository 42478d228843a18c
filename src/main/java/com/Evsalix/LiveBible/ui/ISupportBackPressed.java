/*
 * Single-method contract for reacting to the back button with a boolean result.
 */
package com.Evsalix.LiveBible.ui;

public interface ISupportBackPressed {
    boolean onBackPressed();
}
