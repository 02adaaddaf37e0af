package com.nordeto.gidlealbumtop;

/**
 * The step a playlist manager is at, or how its last request ended. Managers store the name in
 * their preferences, so the constants' names must stay as they are.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
