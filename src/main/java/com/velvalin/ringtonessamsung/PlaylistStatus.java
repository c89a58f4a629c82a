/*
 * Lists the states of each stage: loading, expanding and saving, each with its outcomes. UNKNOWN
 * stands before any stage.
 */
package com.velvalin.ringtonessamsung;

/**
 * Where a playlist manager stands with its playlist. The managers store the name in their
 * preferences and send it with their broadcasts.
 */
public enum PlaylistStatus
{
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
