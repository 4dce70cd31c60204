/*
 * The load states run from LOADING to CANCELLED_LOADING, the expand states from EXPANDING to
 * CANCELLED_EXPANDING, and the save states from SAVING to ERROR_SAVING.
 */
package com.ralronia.alkahff21;

/**
 * The state of a PlaylistManager's last load, expand or save task, as stored in its preferences.
 */
public enum PlaylistStatus
{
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
