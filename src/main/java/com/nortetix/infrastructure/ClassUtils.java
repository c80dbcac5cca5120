package com.nortetix.infrastructure;

import com.nortetix.shared.StringUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class contains utility methods for dealing with Java classes.
 */
@SuppressWarnings("unchecked")
public class ClassUtils {

	private static final Logger log = Logger.getLogger(ClassUtils.class.getName());

	/**
	 * <p/> Returns the URL for the jar file that contains a specified class.
	 * 
	 * @param whichClass
	 *            the class to return the URL for
	 * @return the jar file in which the class resides
	 * @throws java.lang.ClassNotFoundException
	 *             if the URL could not be determined for this particular class
	 *             (e.g. for classes loaded by the bootstrap loader)
	 */
	public static URL urlForClass(final Class whichClass) throws ClassNotFoundException {
		// The cast to URLClassLoader can fail with ClassCastException, which is turned into
		// ClassNotFoundException below, so callers see a single checked exception type for every
		// "cannot tell" case.
		final String className = whichClass.getName();
		URL result = null; //The URL we'll return

		try {
			//First, find the URL for the classloader which loaded this class
			final URLClassLoader loader = (URLClassLoader) whichClass.getClassLoader();
			// Classes loaded by the bootstrap loader report a null loader, which passes the cast
			// without error, so it needs its own check.
			if (loader == null)
				throw new ClassNotFoundException("Could not locate URL, because this class is loaded by the bootstrap loader");

			//Now, search through the URLs that are in the loader
			final URL[] urls = loader.getURLs();
			// The scan stops at the first URL that can supply the class, so when several jars hold
			// it, the one earliest in the loader's URL order wins.
			for (int n = 0; n < urls.length && result == null; n++) {
				final URL eachURL = urls[n];

				try {
					//...and check if they contain this class, by loading it from that URL alone with no parent loader
					try (URLClassLoader newSearchLoader = new URLClassLoader(new URL[] { eachURL }, null)) {
						newSearchLoader.loadClass(className);

						//found the URL for the jar that contains this class
						result = eachURL;
					}
				} catch (final IOException e) {
					//The search loader could not be closed; the answer stands.
				} catch (final ClassNotFoundException e) {
					//Not found this time around; class is not in this jar.
				} catch (NoClassDefFoundError e) {
					//Found the class, but it has dependencies that are not in this jar.
					result = eachURL;
				}
			}

			// This is null when the loader is a URLClassLoader but none of its URLs alone can
			// supply the class.
			return result;
		} catch (final ClassCastException e) {
			throw new ClassNotFoundException("Could not locate URL, because this class was not loaded by a URLClassLoader");
		}
	}

	/**
	 * Given a classloader, goes back up through the parent classloader chain
	 * and dumps all of the CLASSPATHs for each classloader. This only works for
	 * Tomcat's WebappClassLoader and StandardClassLoader and for the Sun
	 * launcher's AppClassLoader and ExtClassLoader; other classloaders are
	 * reported as having no known classpath.
	 * 
	 * @param loader the classloader to back up from
	 * @return the list of classpaths from all classloaders and parent classloaders
	 */
	public static String dumpAllClassPaths(ClassLoader loader) {
		final StringBuilder jarsList = new StringBuilder();
		String loaderDelim = "";

		while (loader != null) {
			// The delimiter is empty on the first pass, so the output starts with a header rather
			// than blank lines; each later loader gets a blank line before it.
			jarsList.append(loaderDelim);
			loaderDelim = "\n\n";

			final Class<? extends ClassLoader> loaderClass = loader.getClass();

			jarsList.append("=== ClassLoader " + loaderClass.getName() + " ===" + StringUtils.CR);

			URL[] urls;
			try {
				// Loaders are matched by class name instead of instanceof, so this class never
				// needs Tomcat or launcher classes on its classpath.
				if (loaderClass.getName().equals("org.apache.catalina.loader.WebappClassLoader")) {
					// The field is private, so setAccessible is required; a missing field ends up
					// in the catch below and is reported like any unknown loader.
					final Field field = loaderClass.getDeclaredField("repositoryURLs");
					field.setAccessible(true);

					urls = (URL[]) field.get(loader);
				} else if (loaderClass.getName().equals("org.apache.catalina.loader.StandardClassLoader")) {
					final Method method = loaderClass.getMethod("getURLs");
					urls = (URL[]) method.invoke(loader);
				} else if (loaderClass.getName().equals("sun.misc.Launcher$AppClassLoader")) {
					final Method method = loaderClass.getMethod("getURLs");
					urls = (URL[]) method.invoke(loader);
				} else if (loaderClass.getName().equals("sun.misc.Launcher$ExtClassLoader")) {
					final Method method = loaderClass.getMethod("getURLs");
					urls = (URL[]) method.invoke(loader);
				} else {
					urls = null; //could not get file list
				}
			} catch (final Exception e) { //catch NoSuchField, NullPointer, InvocationTarget...
				log.log(Level.WARNING, "Could not generate classpath listing for classloader " + loader, e);
				urls = null;
			}

			if (urls == null) {
				jarsList.append("Could not get classpath for class " + loaderClass.getName());
			} else {
				String delim = "";
				for (final URL url : urls) {
					jarsList.append(delim).append(url.toExternalForm());
					delim = StringUtils.CR;
				}
			}

			//Go up the parent classloader heirarchy.
			loader = loader.getParent();
		}

		return jarsList.toString();
	}

	/**
	 * Simple command-line tool to find out where a single class is being
	 * instantiated from.
	 * 
	 * @param args
	 *            An array where the first element is a fully-qualified class
	 *            name.
	 * @throws ClassNotFoundException
	 */
	public static void main(final String[] args) throws ClassNotFoundException, MalformedURLException {
		if (args.length == 0) {
			System.err.println("Usage: ClassUtils fully.qualified.class.Name");
		} else {
			// The application class loader is no URLClassLoader, so the class is loaded through
			// one over the entries of the class path.
			final ClassLoader loader = new URLClassLoader(classPathUrls(), ClassLoader.getPlatformClassLoader());
			System.out.println(urlForClass(Class.forName(args[0], false, loader)));
		}
	}

	/**
	 * The entries of the java.class.path system property as URLs.
	 */
	public static URL[] classPathUrls() throws MalformedURLException {
		final String[] entries = System.getProperty("java.class.path").split(File.pathSeparator);
		final URL[] urls = new URL[entries.length];
		for (int n = 0; n < entries.length; n++)
			urls[n] = new File(entries[n]).toURI().toURL();
		return urls;
	}
}
