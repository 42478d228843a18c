/*
 * Lets fragments get the hosting activity's Handler to post messages.
 */
package com.Evsalix.LiveBible.ui;

import android.os.Handler;

public interface IActivityHandler {
    abstract Handler getHandler();
}
