package com.mivorio.dev378700.app440170;

/**
 * Status of a playlist manager. The managers store the constant's name in SharedPreferences and in
 * their broadcasts, and read it back with valueOf.
 */
public enum LoadStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
