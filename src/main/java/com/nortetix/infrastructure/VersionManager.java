package com.nortetix.infrastructure;

import java.text.DateFormat;
import java.text.Format;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.prefs.Preferences;

/**
 * Keeps track of a series of VersionItems and runs the updates needed to
 * bring a stored previous version up to the current version.
 */
@SuppressWarnings("ALL")
public class VersionManager {

    private Class versionedClass; //the versioned class, used to get its package
    private final static String PREV_VERSION = "previousVersion"; //key under which the previous version # is stored
    private SortedMap versionMap; //a map of versionNumbers -> versionItems

    /**
     * Initializes a new VersionManager.
     *
     * @param versionedClass the Class object for the versioned class
     */
    public VersionManager(Class versionedClass) {
        if (versionedClass == null) {
            throw new IllegalArgumentException("You cannot pass a null versionedClass to the constructor.");
        }

        this.versionedClass = versionedClass;
        // A TreeMap keeps keys ascending, so firstKey and lastKey give the oldest and current
        // versions, and getVersionHistory can just reverse the values.
        this.versionMap = new TreeMap(new Comparator() {
            // keys are Float version numbers, kept in ascending order
            public int compare(Object o, Object o1) {
                return ((Float) o).compareTo((Float) o1);
            }
        });
    }

    /**
     * Adds an item to the version stack. After an item has been added to the
     * stack, it can never be removed.
     *
     * @param item the item to add
     */
    public void addItem(VersionItem item) {
        // -1 marks "nothing stored" in getPreviousVersionNumber, so an item with that number could
        // never be told apart from a missing preference.
        if (item.getVersionNumber() == -1) {
            throw new IllegalArgumentException("You cannot use -1 as a version number; it is a reserved value.");
        }

        // Items are compared by version number only, so two different items with the same number
        // are rejected.
        if (getVersionItem(item.getVersionNumber()) != null) {
            throw new IllegalArgumentException("You may not add the same VersionItem twice.");
        }

        this.versionMap.put(new Float(item.getVersionNumber()), item);
    }

    /**
     * Adds items to the version stack. After an item has been added to the
     * stack, it can never be removed.
     *
     * @param items the items to add
     */
    public void addItems(VersionItem[] items) {
        for (int n = 0; n < items.length; n++) {
            addItem(items[n]);
        }
    }

    /**
     * Gets the current version item
     *
     * @return the current version
     */
    public VersionItem getCurrentVersion() {
        // lastKey throws NoSuchElementException if no items have been added.
        return (VersionItem) this.versionMap.get(this.versionMap.lastKey());
    }

    /**
     * Get the first version
     *
     * @return the first version
     */
    public VersionItem getFirstVersion() {
        return (VersionItem) this.versionMap.get(this.versionMap.firstKey());
    }

    /**
     * Returns the current version number and date, as a string.
     *
     * @return a string containing the current version number and date
     */
    public String getCurrentVersionNumberAndDate() {
        Format dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);

        return this.getCurrentVersion().getVersionNumber() + " : " + dateFormat.format(this.getCurrentVersion().getVersionDate());
    }

    /**
     * Returns the current version string and date, as a string.
     *
     * @return a string containing the current version string and date
     */
    public String getCurrentVersionStringAndDate() {
        Format dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);

        return this.getCurrentVersion().getVersionString() + " : " + dateFormat.format(this.getCurrentVersion().getVersionDate());
    }

    /**
     * Runs the updates of all versions newer than the previous version, so that
     * the previous version becomes the current version.
     */
    public void updateToCurrentVersion() throws VersionMissingException {
        VersionItem previousVersion = getPreviousVersion();
        // A reference comparison is enough here, because both sides come from the same map entry
        // when the numbers match.
        if (previousVersion == this.getCurrentVersion()) {
            System.out.println("No update is necessary - already up-to-date.");
        } else // we have to upgrade
        {
            Object[] versions = this.versionMap.values().toArray();
            Arrays.sort(versions, new Comparator() // sort the lists by execution order
            {
                public int compare(Object o, Object o1) {
                    VersionItem v = (VersionItem) o;
                    VersionItem v1 = (VersionItem) o1;
                    // Order groups run first, then version numbers ascend within each group. For
                    // orders 0, 50, 100, something like 2.0 with DO_UPDATE_FIRST runs before 1.0
                    // with DO_UPDATE_MIDDLE. The tie-break never returns 0, which is acceptable
                    // only because map keys are unique.
                    int out = Integer.compare(v.getUpdateExecutionOrder(), v1.getUpdateExecutionOrder());
                    if (out == 0)
                        out = v.getVersionNumber() > v1.getVersionNumber() ? 1 : -1;
                    return out;
                }
            });

            System.out.println("Upgrading to new version...");

            // now go through the versions to upgrade in order, calling doUpdate on each,
            // and updating the newVersion setting
            float newVersion = 0.0f;
            for (int i = 0; i < versions.length; i++) {
                VersionItem eachVersion = (VersionItem) versions[i];
                if (eachVersion.getVersionNumber() <= previousVersion.getVersionNumber())
                    continue; // already did this one
                System.out.print(eachVersion.userPresentableDescription() + "... ");

                eachVersion.doUpdate();

                System.out.println("update " + eachVersion.toString() + " done");
                // Progress is saved after each step, so if a later doUpdate throws, the next run
                // does not repeat the steps already done. Steps run out of version order, so what is
                // saved is the highest number done below every step still to run.
                float stillToRun = Float.MAX_VALUE;
                for (int j = i + 1; j < versions.length; j++) {
                    float number = ((VersionItem) versions[j]).getVersionNumber();
                    if (number > previousVersion.getVersionNumber()) stillToRun = Math.min(stillToRun, number);
                }
                float done = previousVersion.getVersionNumber();
                for (int j = 0; j <= i; j++) {
                    float number = ((VersionItem) versions[j]).getVersionNumber();
                    if (number > done && number < stillToRun) done = number;
                }
                setPreviousVersionNumber(done); // in case of a problem later
                // Steps can run out of version order, so the last stored number may not be the
                // highest. This sets the final value to the maximum version applied.
                newVersion = Math.max(newVersion, eachVersion.getVersionNumber()); // if it's the highest so far, it's the new version
            }

            setPreviousVersionNumber(newVersion); // now it's the new version

            System.out.println("Finished upgrade.");
        }
    }

    /**
     * Get the previous version the current version was upgraded from
     *
     * @return the version upgraded from
     * @throws WrongVersionException if a version was upgraded from, but it
     *                               doesn't exist in the version map.
     * @throws VersionMissingException if no previous version number is stored
     */
    public VersionItem getPreviousVersion() throws VersionMissingException {
        float prevNumber = getPreviousVersionNumber();
        VersionItem result = getVersionItem(prevNumber);

        // check to see if we have a valid version
        if (result == null) {
            // A stored number with no matching item, such as one written by a newer build, gets an
            // unchecked exception that carries the full history.
            throw new WrongVersionException(prevNumber, getCurrentVersion().getVersionNumber(), getVersionHistory());
        }

        return result;
    }

    /**
     * Sets the previous version
     *
     * @param previousItem
     */
    public void setPreviousVersion(VersionItem previousItem) {
        setPreviousVersionNumber(previousItem.getVersionNumber());
    }

    /**
     * Gets the previous version number (stored as a preference)
     *
     * @return prev version number
     * @throws VersionMissingException if the prev version number was missing
     */
    protected float getPreviousVersionNumber() throws VersionMissingException {
        // get the previous version
        Preferences prefs = Preferences.userNodeForPackage(getVersionedClass());
        // The key lives in the user preference node for the versioned class's package, so classes
        // in the same package share one stored previous version.
        float previousVersion = prefs.getFloat(PREV_VERSION, -1);

        if (previousVersion == -1) // no prev version stored
        {
            throw new VersionMissingException("Couldn't determine previous version number");
        }

        return previousVersion;
    }

    /**
     * Sets the previous version number (stored as a preference)
     *
     * @param input the new previous version number
     */
    protected void setPreviousVersionNumber(float input) {
        Preferences prefs = Preferences.userNodeForPackage(getVersionedClass());
        prefs.putFloat(PREV_VERSION, input);
    }

    /**
     * Gets the version item with a certain version number
     *
     * @param versionNumber the version number to get
     * @return the version object, or null if the version could not be found
     */
    private VersionItem getVersionItem(float versionNumber) {
        // The lookup uses exact Float equality, so the stored number must equal the item's number
        // bit for bit.
        return (VersionItem) this.versionMap.get(new Float(versionNumber));
    }

    /**
     * Gets the version history as a user-firendly string for showing to the
     * user. The most recent version goes at the top.
     *
     * @return a user-friendly string containing the entire version history
     */
    public String getVersionHistory() {
        StringBuffer result = new StringBuffer();
        List itemList = new ArrayList(this.versionMap.values());
        Collections.reverse(itemList); // put the most recent version at the top

        Iterator it = itemList.iterator();

        // The first entry is added with no leading newline, so the entries are joined by newlines
        // with none at either end.
        if (it.hasNext()) {
            result.append(((VersionItem) it.next()).userPresentableDescription());
        }

        while (it.hasNext()) {
            result.append("\n" + ((VersionItem) it.next()).userPresentableDescription());
        }

        return result.toString();
    }

    /**
     * An exception which is thrown when the previous version number cannot be determined.
     */
    public class VersionMissingException extends Exception {

        public VersionMissingException(String s) {
            super(s);
        }
    }

    /**
     * An exception which is thrown when the stored previous version number does not
	 * match any of the VersionItems added to the manager.
     */
    public static class WrongVersionException extends RuntimeException {

        private String versionHistory;

        public WrongVersionException(float versionFound, float thisVersion, String versionHistory) {
            super("Previous version number is " + versionFound + ", which does not match any of the VersionItems added to this manager. " +
					"The current version in the application code is " + thisVersion +
					". You may be running an old version of the application."
					);
			
            this.versionHistory = versionHistory;
        }

        public String getVersionHistory() {
            return versionHistory;
        }

        public String toString() {
            return super.toString() + "\n" + versionHistory;
        }
    }
	
	/**
	 * @return class to be upgraded
	 */
	public Class getVersionedClass() {
		return versionedClass;
	}
}
