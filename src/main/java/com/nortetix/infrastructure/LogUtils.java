package com.nortetix.infrastructure;

import com.nortetix.Platform;
import com.nortetix.io.IOUtils;
import com.nortetix.shared.StringUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.jetbrains.annotations.Nullable;

/**
 * A set of utility methods which deal with finding log files, enabling
 * temporary file logging and describing the system environment.
 */
public class LogUtils {

    /**
     * The std Java logger for this class.
     */
    private static final Logger log = Logger.getLogger(LogUtils.class.getName());

	/**
	 * Maps each requested file name to the file actually opened, so repeated calls with the same
	 * name return that file instead of adding another handler to the root logger.
	 */
	@SuppressWarnings({"StaticCollection"})
	private static Map<String, File> tempLogFiles = new HashMap<String, File>(1);

	/**
	 * Gets a message string containing a bunch of information about the system.
	 * This is mostly JVM information, but also includes some logging environment (Tomcat) information.
	 *
	 * @return system info
	 */
	public static String getSystemInfo() {
		String catalinaHome = System.getenv("CATALINA_HOME");
		String catalinaBase = System.getenv("CATALINA_BASE");

		//Get actual paths rather than abstract ones
		try {
			// If CATALINA_HOME is unset, new File(null) throws NullPointerException. The catch
			// keeps the raw values, so both stay null, even when only CATALINA_BASE is missing.
			catalinaHome = new File(catalinaHome).getCanonicalPath();
			catalinaBase = new File(catalinaBase).getCanonicalPath();
		} catch (final Exception e) {
			//keep the values from the environment
		}

		//Temp directory
		final String tmpDirPath = System.getProperty("java.io.tmpdir");
		final File tmpDir = new File(tmpDirPath);

		//Get location of this classfile
		final URL classUrl = LogUtils.class.getResource(LogUtils.class.getSimpleName() + ".class");

		//Try to determine what host we're initializing on
		String localhostHostname = "<Unknown>";
		String localhostIp = "<Unknown>";
		try {
			final InetAddress inetAddress = InetAddress.getLocalHost();

			localhostIp = inetAddress.getHostAddress();
			// getCanonicalHostName may do a reverse DNS lookup, so this can be slow. If the lookup
			// fails, the IP address is still reported.
			localhostHostname = inetAddress.getCanonicalHostName();
		} catch (final UnknownHostException e) {
			log.log(Level.WARNING, "Couldn't get local host", e);
		}

		//Main info line - includes JVM info

		return "jvm version: " + System.getProperty("java.vm.version") + " from " + System.getProperty("java.home")
				+ " - Java version " + System.getProperty("java.version") + " - JAVA_JVM_VERSION is "
				+ System.getenv("JAVA_JVM_VERSION") + StringUtils.CR + "JVM name: " + System.getProperty("java.vm.name")

				//Tomcat info including directories from environment and class location
				+ StringUtils.CR + "Tomcat home directory: " + catalinaHome + "; Tomcat base directory: " + catalinaBase
				+ StringUtils.CR + "LogUtils class location: "

				//Operating system information
				+ classUrl + StringUtils.CR + "Operating system info: " + System.getProperty("os.name")
				+ " "
				+ System.getProperty("os.version") + " running on " + System.getProperty("os.arch")
				+ " architecture ( "
				+ System.getProperty("sun.arch.data.model")
				+ " bit)" + StringUtils.CR + "Temp directory: " + tmpDir.getAbsolutePath() + "; exists is "
				+ tmpDir.exists() + "; " + "writeable is " + tmpDir.canWrite()

				//Working directory and character encoding
				+ StringUtils.CR + "Working directory: " + System.getProperty("user.dir") + StringUtils.CR
				+ "System " + "character encoding: " + System.getProperty("file.encoding")

				//Hostname info
				+ StringUtils.CR + "Local hostname: " + localhostHostname + " and local IP address: "
				+ localhostIp + StringUtils.CR + "http.nonProxyHosts: " + System.getProperty("http.nonProxyHosts")
				+ StringUtils.CR + "socksNonProxyHosts: " + System.getProperty(
						"socksNonProxyHosts") + StringUtils.CR + "ftp.nonProxyHosts: "
				+ System.getProperty("ftp.nonProxyHosts")
                + StringUtils.CR + "Process name/ID: " + ManagementFactory.getRuntimeMXBean().getName()

				//Java user information
				+ StringUtils.CR + "User name is " + System.getProperty("user.name") + " and home directory is "
				+ System.getProperty(
						"user.home") + "; writeable is " + new File(System.getProperty("user.home")).canWrite()
				+ StringUtils.CR + "Locale is " + Locale.getDefault().getDisplayName() + " and time zone is "
				+ TimeZone.getDefault().getDisplayName(
						true, TimeZone.LONG, Locale.US) + "(GMT offset "
				+ TimeZone.getDefault().getOffset(System.currentTimeMillis()) + " milliseconds )" + StringUtils.CR
				+ "Max heap size is " + Runtime.getRuntime().maxMemory() + "; free memory is "
				+ Runtime.getRuntime().freeMemory() + "; "
				+ "total memory is " + Runtime.getRuntime().totalMemory();
	}

	/**
	 * Determines if logging to file has been enabled for the
	 * <code>java.util.logging.Logger</code> loggers which are using the root
	 * logger.
	 * 
	 * @return <code>true</code> if logging to file default enabled.
	 */
	public static boolean isFileLoggingEnabled() {
		// Only handlers on the root logger are checked; FileHandlers attached to child loggers do
		// not count.
		final Logger rootLogger = LogManager.getLogManager().getLogger("");
		final Handler[] handlers = rootLogger.getHandlers();
		for (Handler handler : handlers) {
			if (handler instanceof FileHandler) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Attempts to turn on logging to file, even when the logging file's output
	 * filename was not specified in <code>logging.properties</code>. The
	 * intended use is for an application to turn on logging to file after
	 * exceptions occur, so that fatal / severe exceptions are logged.
	 * 
	 * @param filename
	 *            the filename to use for the FileHandler created, including
	 *            extension.
	 */
	public static File enableTempLogging(String filename) throws IOException {
		// This read and the put below are not synchronized, so two threads asking for the same
		// name at once can each add a handler.
		if (tempLogFiles.containsKey(filename))
			return tempLogFiles.get(filename);
		
		File logFolder;
		if (Platform.current.unixLike)
			logFolder = new File("/tmp");
		else
			logFolder = new File("C:\\Windows\\Temp");

		// The fixed platform folder is only a first choice; if it is missing or read-only, any
		// writable temp directory is used.
		if (!logFolder.exists() || !logFolder.canWrite()) {
			logFolder = IOUtils.findWriteableTempDirectory();
		}

		File logDest = new File(logFolder, filename);
		// An existing directory or read-only file with this name is not reused; a unique name is
		// chosen next to it. The map stays keyed by the requested name.
		if (logDest.exists() && (logDest.isDirectory() || !logDest.canWrite())) {
			logDest = IOUtils.ensureUniqueFilename(logDest);
		}

		try {
			final FileHandler handler = new FileHandler(logDest.getAbsolutePath());

			handler.setFormatter(new SimpleFormatter());
			// The handler goes on the root logger, so every logger that passes records to its
			// parents writes into this file.
			Logger.getLogger("").addHandler(handler);

			tempLogFiles.put(filename, logDest);
			log.info("Temporary logging enabled to file " + logDest.getAbsolutePath());
			return logDest;
		} catch (final IOException e) {
			final IOException ioe = new IOException(
					"Could not enable temp logging because a new FileHandler could not be created");
			// The one-argument IOException constructor has no cause parameter, so the original
			// failure is attached with initCause.
			ioe.initCause(e);

			throw (ioe);
		}
	}

	/**
	 * Uses reflection magic to locate the most recent log file in the
	 * directories being used by the default java.util.logging.FileHandler -
	 * presumably, the same directories that are being used by the web app.
	 * 
	 * @return a <code>File</code> object representing
	 *         <code>catalina.out</code>, most recent <code>catalina.out.YYYY-MM-DD</code>,
	 *         most recent <code>catalina.YYYY-MM-DD</code>, most recent
	 *         <code>localhost.YYYY-MM-DD</code>, most recent <code>SERVERNAME.YYYY-MM-DD</code>,
	 *         or <code>null</code> if no log file could be found.
	 */
	public static File locateLogFile() {
		return locateLogFile(null);
	}

	/**
	 * Uses reflection magic to locate the most recent log file in the
	 * directories being used by the default java.util.logging.FileHandler -
	 * presumably, the same directories that are being used by the web app. If
	 * <code>prefixToMatch</code> is supplied, the result is the most recent
	 * file matching that prefix, otherwise the most recent file in any of the
	 * log dirs is returned.
	 * 
	 * @param prefixToMatch
	 *            the filename prefix to match.
	 * @return a <code>File</code> object representing the most recent log
	 *         file, which matches <code>prefixToMatch</code>, if applicable,
	 *         or <code>null</code> if no log file could be found.
	 */
	public static File locateLogFile(@Nullable final String prefixToMatch) {
		File result = null;

		//Get the handler from the root logger, and fetch the directories
		final Handler[] handlers = LogManager.getLogManager().getLogger("").getHandlers();

		Handler whichHandler = null;

		try {
			//Iterates through all handlers registered on the root logger, looking for one that writes to files
			for (final Handler handler : handlers) {
				// Whichever handler is seen last is flushed in the finally block, so its buffered
				// records are on disk before the caller reads the file.
				whichHandler = handler;

				//Special case: if we're using a RolloverHandler, then we need to handle the directory
				//and prefix names ourselves
				try {
					final Class<? extends Handler> handlerClass = handler.getClass();

					if (handler instanceof ConsoleHandler) {
						//Don't do anything for console handler
					} else if (handler instanceof FileHandler) {
						//Log file list is private, so fetch it with reflection
						final Field filesField = handlerClass.getDeclaredField("files");

						// The FileHandler file list is private JDK state; it is read with
						// reflection, and the returned file ignores prefixToMatch.
						filesField.setAccessible(true);
						final File[] files = (File[]) filesField.get(handler);

						//Grab the first file in this list: generation 0 is the one being written.
						//TODO What if prefix doesn't match?  Is this assumption OK?
						result = files[0];
						// The first FileHandler found ends the search at once, even if an earlier
						// rollover handler already set a result.
						return result;
					} else //a RolloverHandler
					{
						//Log directory list is private, so fetch the directory with reflection
						final Field directoryField = handlerClass.getDeclaredField("directory");
						final Field prefixField = handlerClass.getDeclaredField("prefix");

						directoryField.setAccessible(true);
						prefixField.setAccessible(true);

						final String directory = (String) directoryField.get(handler);
						final String logPrefix = (String) prefixField.get(handler);

						//If there is a specific prefix to match and the current handler's log prefix
						//does not match that prefix, that handler is not to be used
						final boolean prefixMatches = prefixToMatch != null && prefixToMatch.equals(logPrefix);

						//With a prefix, or once a result has been found, only a handler with the matching prefix is used
						if ((result != null || prefixToMatch != null) && !prefixMatches)
							continue;

						//Find the most recent log file in this directory
						final File logDirectory = new File(directory);
						if (logDirectory.exists() && logDirectory.isDirectory()) {
							final File[] logFiles = logDirectory.listFiles(new FileFilter() {
								public boolean accept(final File pathname) {
									if (prefixMatches)
										return pathname.getName().startsWith(prefixToMatch);
									else
										return true;
								}
							});

							// listFiles returns null on an I/O error, which is treated the same as
							// an empty directory.
							if (logFiles != null && logFiles.length != 0) {
								//Sort the log files, with catalina.* files being special
								Arrays.sort(logFiles, new Comparator<File>() {
									// catalina.* files sort before all others, and within each
									// group names sort descending. This picks the newest only if
									// the names end in a sortable date, for example
									// "catalina.2024-05-02" before "catalina.2024-05-01".
									public int compare(final File o1, final File o2) {
										if (o1.getName().startsWith("catalina.")
												&& !o2.getName().startsWith("catalina.")) {
											return -1;
										} else if (!o1.getName().startsWith("catalina.")
												&& o2.getName().startsWith("catalina.")) {
											return 1;
										} else {
											return o1.getName().compareTo(o2.getName()) * -1;
										}
									}
								});

								result = logFiles[0];
							}
						} else {
							log.log(Level.WARNING, "Log directory " + directory + " does not exist, or is not a directory");
						}
					}
				} catch (final NoSuchFieldException e) {
					//This specific handler does not have the field in question. This is OK, since
					//the root logger can contain multiple Handlers. Only one will have the field
					//in question, but we must try them all.
				}
			}
		} catch (final IllegalAccessException e) {
			log.log(Level.WARNING, "Couldn't get log file", e);
		} finally {
			if (whichHandler != null)
				whichHandler.flush();
		}

		return result;
	}
}
