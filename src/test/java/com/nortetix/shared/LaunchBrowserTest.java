/*
 * Each kind of launch, a URL string, a File and a URL, returns exit code 0; a missing path makes
 * launch throw IEProcessLaunchException whose message gives exit code 1 and the command's
 * arguments.
 */
package com.nortetix.shared;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

/**
 * Runs against the stand-in "open" in stubs/, which the build puts on PATH.
 */
public class LaunchBrowserTest {

    @Test
    public void launchReturnsTheExitCodeOrThrowsOnFailure() throws Exception {
        LaunchBrowser launcher = new LaunchBrowser();
        File file = File.createTempFile("launch", ".txt");
        assertEquals(0, launcher.launch("http://127.0.0.1/page"));
        assertEquals(0, launcher.launch(file));
        assertEquals(0, launcher.launch(file.toURI().toURL()));
        try {
            launcher.launch("/no/such/file");
            throw new AssertionError("no failure");
        } catch (IEProcessLaunchException e) {
            assertEquals("URL launch failed with error code 1, using args: [open, /no/such/file]", e.getMessage());
        }
    }
}
