/*
 * Receives selection saves, selection changes and named script events, all passed as strings.
 */
package com.Evsalix.LiveBible;

public interface ScriptControl {
	public abstract void saveSelection(String userId, String range);
	public abstract void selectionChange(String userId, String range);
	public abstract void clickJSEvent(String eventName);
}
