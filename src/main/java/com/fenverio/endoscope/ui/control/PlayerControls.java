/*
 * Contract for a player control bar that can be shown and hidden.
 */
package com.fenverio.endoscope.ui.control;

public interface PlayerControls {
	public abstract void show();
	public abstract void hide();
}
