package de.evlator.model;

/**
 * Return type when modifying items.
 */
public enum ModificationResult {

	/** Something failed on modifying - i.e. an item that was editing must exist in array. */
	Failure,

	/** Something failed on adding - i.e. when the limit is reached. */
	LimitReached,

	/** Nothing did happen. */
	Nothing,

	/** An element was not added, but it was changed (i.e. people count) */
	Changed,
	
	/** An element was removed. */
	Removed,
	
	/** An element was added. */
	Added
}
