package com.melnetra.radio1077estrie;

/**
 * Status of a playlist manager's job. The names are stored in the managers' preferences and sent
 * in their broadcasts, and are read back with valueOf: never rename a constant.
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
