/*
 * Lists the states a playlist manager moves through while loading, expanding and saving a
 * playlist, with success, error and cancel outcomes for each stage.
 */
package net.mivorio.dev353832.app351666;

/**
 * Where a playlist manager stands. The names are stored in preferences and sent in broadcasts, so
 * renaming a constant breaks statuses already saved.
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
