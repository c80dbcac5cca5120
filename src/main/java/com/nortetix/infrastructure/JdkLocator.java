package com.nortetix.infrastructure;

import com.nortetix.io.StreamReaderThread;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.logging.Logger;

/**
 * An object which provides a <code>findJdkDirectory()</code> method which can be used to find
 * a Java JDK installation based on the JRE it is running in.
 */
public class JdkLocator {

	public static final Logger log = Logger.getLogger(JdkLocator.class.getName());

	/**
	 * Finds the home directory of a JDK installation.
	 *
	 * @return the home directory of the JDK.
	 * If a suitable Java JDK could not be found, an exception is thrown with an informational message about what to do.
	 */
	public static File findJdkDirectory() throws IOException {
		File jdkDir;

		final String javaSpecVersion = System.getProperty("java.specification.version");

		// A substring test rather than equals, so any specification version string containing
		// "1.5" takes this fixed path.
		if (javaSpecVersion.contains("1.5")) {
			jdkDir = new File("/System/Library/Frameworks/JavaVM.framework/Home");

			if (!jdkDir.exists()) {
				throw new IllegalStateException(
						"JDK is not installed, or could not be located.\nIt can be downloaded from http://java.sun.com/javase/downloads/");
			}
		} else if (System.getProperty("os.name").toLowerCase().contains("mac")) {
			//retrieve the output from Mac's java_home utility

			final String cmd = "/usr/libexec/java_home";
			// Both output streams are drained on their own threads before waitFor, so a full pipe
			// cannot block the child process and hang waitFor.
			final Process process = Runtime.getRuntime().exec(cmd);

			final StreamReaderThread stdout = new StreamReaderThread(process.getInputStream());
			stdout.start();
			final StreamReaderThread stderr = new StreamReaderThread(process.getErrorStream());
			stderr.start();

			int statusCode = 0;
			try {
				statusCode = process.waitFor();
			} catch (final InterruptedException e) {
				// The interrupt is wrapped in an unchecked exception, so callers handling only
				// IOException will not catch it.
				throw(new RuntimeException(e));
			}

			if (statusCode != 0) {
				final String standardErrorOutput = new String(stderr.getOutput());

				log.severe("An error occurred while executing " + cmd + ": " + standardErrorOutput);

				throw(new RuntimeException(standardErrorOutput));
			}

			// java_home prints the path followed by a newline; trim removes it so the File names
			// the directory itself.
			jdkDir = new File(new String(stdout.getOutput()).trim());
		} else {
			//try deriving it from the path in java.home
			File javaHome = new File(System.getProperty("java.home"));
			// If java.home is a root directory, its parent is null and the getName call below
			// throws NullPointerException.
			javaHome = javaHome.getParentFile();
			if (javaHome.getName().contains("jdk")) {
				//well, the parent of the JRE dir seems to be the JDK, then
				jdkDir = javaHome;
			} else {
				//take the last JDK listed under the parent of the java.home directory. Yes, this is a hack.
				final File[] candidates = javaHome.listFiles(new FilenameFilter() {
					public boolean accept(final File dir, final String name) {
						return name.contains("jdk");
					}
				});

				// listFiles returns null when the directory cannot be read, which would make this
				// length check throw NullPointerException.
				if (candidates.length == 0) {
					throw new IllegalStateException(
							"JDK is not installed, or could not be located.\nIt can be downloaded from http://java.sun.com/javase/downloads/");
				}

				// listFiles guarantees no order, so "last" is whatever the file system returned,
				// not necessarily the newest JDK.
				jdkDir = candidates[candidates.length - 1];
			}
		}

		return jdkDir;
	}
}
