package com.fenverio.utils;

/**
 * The touch handling a player hands out through CameraPlayerControl.getPlayerInfo() (null where
 * the player has none).
 */
public interface TouchFilter {
}
