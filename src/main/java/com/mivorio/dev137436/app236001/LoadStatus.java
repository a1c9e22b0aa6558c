/*
 * The loading, expanding and saving phases of a playlist, each with a running state and its
 * outcomes, plus UNKNOWN.
 */
package com.mivorio.dev137436.app236001;

/**
 * The status of the playlist being loaded, expanded or saved by the playlist manager.
 */
enum LoadStatus {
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
