/*
 * Covers VersionManager's checks of the stored version and the order in which it runs updates,
 * LogUtils' temp log file and how it is found again, and JdkLocator finding a JDK with javac. The
 * version lives in user Preferences under previousVersion, which the test removes in finally.
 */
package com.nortetix.infrastructure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import org.junit.Test;

public class InfrastructureTest {

    /**
     * Shared by every item: updates records each version whose doUpdate ran, and failing names
     * versions whose next doUpdate throws.
     */
    private static final List<String> updates = new ArrayList<String>();
    private static final List<String> failing = new ArrayList<String>();

    private static VersionItem item(float number, int order) {
        // A float version prints with a decimal, so 1f gives v1.0.
        return new VersionItem("v" + number, number, new Date(), "version " + number, order) {
            public void doUpdate() {
                // remove returns true only while the name is listed, so a version fails once and
                // succeeds on the next run.
                if (failing.remove(getVersionString()))
                    throw new IllegalStateException("update failed");
                updates.add(getVersionString());
            }
        };
    }

    @Test
    public void versionManagerRunsTheLaterUpdatesInExecutionOrder() throws Exception {
        Preferences prefs = Preferences.userNodeForPackage(InfrastructureTest.class);
        VersionManager manager = new VersionManager(InfrastructureTest.class);
        manager.addItems(new VersionItem[]{item(1f, VersionItem.DO_UPDATE_MIDDLE), item(2f, VersionItem.DO_UPDATE_LAST),
                item(3f, VersionItem.DO_UPDATE_MIDDLE), item(4f, VersionItem.DO_UPDATE_FIRST)});
        try {
            // With nothing stored, updating throws VersionMissingException.
            prefs.remove("previousVersion");
            try {
                manager.updateToCurrentVersion();
                throw new AssertionError("no stored version");
            } catch (VersionManager.VersionMissingException expected) {
            }

            // 9.5 matches no item, so WrongVersionException follows.
            prefs.putFloat("previousVersion", 9.5f);
            try {
                manager.updateToCurrentVersion();
                throw new AssertionError("unknown version");
            } catch (VersionManager.WrongVersionException expected) {
            }

            // Starting from 1.0, versions 2.0 to 4.0 are due, and v3.0 fails on this run.
            manager.setPreviousVersion(manager.getFirstVersion());
            failing.add("v3.0");
            try {
                manager.updateToCurrentVersion();
                throw new AssertionError("no failure");
            } catch (IllegalStateException expected) {
            }
            // The next run still does 3.0 and 2.0, which come after 4.0
            updates.clear();
            manager.updateToCurrentVersion();
            // FIRST, MIDDLE and LAST order the run regardless of version number, so 4.0 precedes
            // 3.0 and 2.0.
            assertEquals(List.of("v4.0", "v3.0", "v2.0"), updates);
            // Afterwards the highest version, 4.0, is stored.
            assertEquals(4f, prefs.getFloat("previousVersion", -1), 0f);
        } finally {
            prefs.remove("previousVersion");
        }
    }

    @Test
    public void tempLoggingWritesAFileThatCanBeLocated() throws Exception {
        assertTrue(LogUtils.getSystemInfo().contains("Java version " + System.getProperty("java.version")));
        String name = "logutils-test-" + System.nanoTime() + ".log";
        File logFile = LogUtils.enableTempLogging(name);
        try {
            // Enabling the same name again returns the same file.
            assertEquals(logFile, LogUtils.enableTempLogging(name));
            Logger.getLogger("test").info("a record for the temp log");
            assertEquals(logFile.getAbsoluteFile(), LogUtils.locateLogFile().getAbsoluteFile());
            assertTrue(new String(Files.readAllBytes(logFile.toPath())).contains("a record for the temp log"));

            File rotated = new File(logFile.getParentFile(), name + ".0");
            // The %g pattern puts generation 0 in name.0, with a 1000-byte limit over 3 files.
            FileHandler rotating = new FileHandler(logFile.getParent() + "/" + name + ".%g", 1000, 3);
            Handler[] handlers = Logger.getLogger("").getHandlers();
            // The temp handler is taken to be the last root handler; once it is removed and
            // closed, the rotating handler's file is the one located.
            Handler temp = handlers[handlers.length - 1];
            Logger.getLogger("").removeHandler(temp);
            temp.close();
            Logger.getLogger("").addHandler(rotating);
            assertEquals(rotated.getAbsoluteFile(), LogUtils.locateLogFile().getAbsoluteFile());
            rotated.deleteOnExit();
        } finally {
            // Every FileHandler on the root logger is closed so the files are released and later
            // tests write nothing to them.
            for (Handler handler : Logger.getLogger("").getHandlers()) {
                if (handler instanceof FileHandler) {
                    Logger.getLogger("").removeHandler(handler);
                    handler.close();
                }
            }
            logFile.delete();
        }
    }

    @Test
    public void jdkLocatorFindsAJavaCompiler() throws Exception {
        assertTrue(new File(JdkLocator.findJdkDirectory(), "bin/javac").exists());
    }
}
