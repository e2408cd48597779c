package fr.norvivan.andalous;

/**
 * Status of a playlist manager's last job, stored by name() in its preferences and broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, EXPANDING, SAVING, STALE, FRESH, NOT_FOUND, ERROR_LOADING, ERROR_EXPANDING, ERROR_SAVING,
    SAVED, EXPANDED, CANCELLED_LOADING, CANCELLED_EXPANDING
}
