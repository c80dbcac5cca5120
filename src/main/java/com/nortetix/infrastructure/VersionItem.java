package com.nortetix.infrastructure;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * A class that contains a version description and the behavior of a version upgrade.
 * Instances of this class are intended to be used by a <code>VersionManager</code> 
 * in order to keep track of a progression of version upgrades.
 * 
 * @see VersionManager
 */
@SuppressWarnings("ALL")
public class VersionItem implements Comparable {

	private String versionString; //a string that gives the version number
	private float versionNumber; //a version number for comparing versions easily
	private String description; //a description for this version
	private Date versionDate; //the date of this version

	/**
	 * SimpleDateFormat is not thread-safe, and this static instance is shared by every item, so
	 * formatting calls from different threads need outside synchronization.
	 */
	protected static final Format dateFormat = new SimpleDateFormat("M/d/y"); //for converting a date to a nice string
	private int updateExecutionOrder;

	/**
	 * If multiple version items want to run their upgrade first, the one with the lower version number will run first
	 */
	public static final int DO_UPDATE_FIRST = 0;
	/**
	 * Indicates that this update should be run in the normal order, i.e. ascending order of version
	 */
	public static final int DO_UPDATE_MIDDLE = 50;
	/**
	 * If multiple version items want to run last, they run after all others, in ascending order of version
	 */
	public static final int DO_UPDATE_LAST = 100;

	public VersionItem(final String versionString, final float versionNumber, final Calendar versionDate, String description) {
		this(versionString, versionNumber, versionDate.getTime(), description);
	}

	public VersionItem(final String versionString, final float versionNumber, final Date versionDate, final String description) {
		this(versionString, versionNumber, versionDate, description, DO_UPDATE_MIDDLE);
	}

	/**
	 * updateExecutionOrder sorts before the version number does. Any int works, since
	 * VersionManager subtracts the values; the constants are only the usual choices.
	 */
	public VersionItem(final String versionString, final float versionNumber, final Date versionDate, final String description,
			final int updateExecutionOrder) {
		System.out.println("Instantiating version " + versionString);
		this.versionString = versionString;
		this.versionNumber = versionNumber;
		this.versionDate = versionDate;
		this.description = description;
		this.updateExecutionOrder = updateExecutionOrder;
	}

	/**
	 * This method executes all of the statements necessary to upgrade from the
	 * previous to this version.
	 * 
	 */
	public void doUpdate() {
	}

	/**
	 * @return the versionString
	 */
	public String getVersionString() {
		return versionString;
	}

	public float getVersionNumber() {
		return versionNumber;
	}

	public String getDescription() {
		return description;
	}

	public Date getVersionDate() {
		return versionDate;
	}

	/**
	 * Gets a nice user-presentable version of the current version item
	 * 
	 * @return the version description, formatted for user consumption
	 */
	public String userPresentableDescription() {
		return getVersionString() + "; " + dateFormat.format(getVersionDate()) + " (" + getVersionNumber() + ") - "
				+ getDescription();
	}

	/**
	 * Checks to see if the two version items are
	 * equivalent in terms of version number
	 *
	 * @param o item to compare
	 * @return true if version item equals the other in terms of version number
	 */
	public boolean equals(final Object o) {
		if (this == o)
			return true;
		if (!(o instanceof VersionItem))
			return false;

		final VersionItem versionItem = (VersionItem) o;
		// Equality uses only versionNumber, which matches how VersionManager keys its map; the
		// date, string and description are ignored.
		return versionNumber == versionItem.versionNumber;
	}

	/**
	 * Hashes on version number
	 *
	 * @return hashCode
	 */
	public int hashCode() {
		// The +0.0f test also catches -0.0f, since -0.0f == +0.0f. Both zeros then hash to 0,
		// matching equals, where they compare equal.
		return versionNumber != +0.0f ? Float.floatToIntBits(versionNumber) : 0;
	}

	/**
	 * Compares version numbers, then dates if the version numbers are equal
	 * 
	 * @param o item to compare to
	 * @return a negative integer, zero, or a positive integer as this object is
	 *         less than, equal to, or greater than the specified object.
	 */
	public int compareTo(final Object o) {
		if (o == null) {
			return 1;
		} else {
			final VersionItem otherVersionItem = (VersionItem) o;

			// The sign of the float difference is mapped to -1 or 1 instead of casting, so small
			// gaps like 1.1 - 1.0 = 0.1 are not truncated to 0.
			final float difference = this.getVersionNumber() - otherVersionItem.getVersionNumber();
			if (difference != 0.0f) {
				return (difference > 0 ? 1 : -1);
			} else {
				// The date tie-break only runs for equal version numbers, and it throws
				// NullPointerException if either date is null.
				return (this.getVersionDate().compareTo(otherVersionItem.getVersionDate()));
			}
		}
	}

	public String toString() {
		return getVersionString() + " (v" + getVersionNumber() + ")";
	}

	/**
	 * @return version update execution order
	 */
	public int getUpdateExecutionOrder() {
		return updateExecutionOrder;
	}
}
