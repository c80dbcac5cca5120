/*
 * Runs ClassUtils.main with a class name while System.out goes to a buffer, and expects a file:
 * URL of a JUnit 4 jar.
 */
package com.nortetix.infrastructure;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ClassUtilsTest {

    @Test
    public void commandPrintsTheJarOfAClass() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            ClassUtils.main(new String[]{"org.junit.Test"});
        } finally {
            // Restored in finally so a failure cannot leave later output captured.
            System.setOut(out);
        }
        String printed = bytes.toString().trim();
        assertTrue(printed, printed.startsWith("file:") && printed.contains("junit-4") && printed.endsWith(".jar"));
    }
}
