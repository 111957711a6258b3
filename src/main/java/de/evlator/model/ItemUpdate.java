package de.evlator.model;

/**
 * Per-item outcome of an update, telling callers whether to refresh it.
 */
public enum ItemUpdate {

	/** This item did change and must be updated. */
	UPDATE,

	/** This item does not required any changes. */
	SAME,

	/** Something failed on modifying. */
	FAILED
}
