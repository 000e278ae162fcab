package com.mivorio.dev698257.app743972;

/**
 * Where a PlaylistManager stands with its last request. The managers keep it by name() in their
 * SharedPreferences and send it in the STATUS extra of their broadcasts.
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
