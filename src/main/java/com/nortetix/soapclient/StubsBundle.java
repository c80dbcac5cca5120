/*
 * Packages the output of a Generator run into src.jar, classes.jar and a javadoc tree. The
 * constructor's basedir must hold the src and classes directories and the fileslist file that
 * Generator writes. writeToDir jars each directory through writeJarRecursive, builds a classpath
 * from the running class loader, and runs the javadoc tool of the current Java home on the listed
 * sources. A javadoc launch failure or a nonzero exit is only logged; an interrupted wait becomes
 * a RuntimeException.
 */
package com.nortetix.soapclient;

import com.nortetix.infrastructure.ClassUtils;
import com.nortetix.io.IOUtils;
import com.nortetix.io.StreamReaderThread;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.logging.Logger;

public class StubsBundle {
    private static final Logger log = Logger.getLogger(StubsBundle.class.getName());
    private File basedir;

    public StubsBundle(File basedir) {
        this.basedir = basedir;
    }

    /**
     * Writes into outputDir, creating it if needed. srcDir and classDir must exist, because
     * listFiles returns null for a missing directory and writeJarRecursive would then fail.
     */
    public void writeToDir(File outputDir) throws IOException {
        File srcDir = new File(basedir, "src");
        File classDir = new File(basedir, "classes");
        File filesList = new File(basedir, "fileslist");

        outputDir.mkdirs();
        File jarFile = new File(outputDir, "src.jar");
        // The stream is closed in finally, so a failed copy still releases the file before the
        // next jar is started.
        JarOutputStream jarStream = new JarOutputStream(new FileOutputStream(jarFile));
        try {
            writeJarRecursive(jarStream, srcDir, srcDir.listFiles());
        } finally {
            jarStream.close();
        }

        jarFile = new File(outputDir, "classes.jar");
        jarStream = new JarOutputStream(new FileOutputStream(jarFile));
        try {
            writeJarRecursive(jarStream, classDir, classDir.listFiles());
        } finally {
            jarStream.close();
        }
        String javaHomePath = System.getProperty("java.home");
        File javaHome = new File(javaHomePath);

        File javadoc = new File(javaHome, "bin/javadoc");


        // Entries of the boot class path, when that property is set, are left off the javadoc
        // classpath below.
        Set<String> bootJars = new HashSet<String>(Arrays.asList(System.getProperty("sun.boot.class.path", "").split(File.pathSeparator)));

        StringBuffer classpath = new StringBuffer();
        ClassLoader cl = getClass().getClassLoader();
        // Only a URLClassLoader exposes its URLs; with any other loader the entries of
        // java.class.path are used.
        URL[] urls = cl instanceof URLClassLoader ? ((URLClassLoader) cl).getURLs() : ClassUtils.classPathUrls();
        for (URL eachUrl : urls) {
            // An entry is kept only if it is not on the boot path, does not lie under java.home,
            // and exists on disk. new File(URI) needs a file: URL, so file:/libs/a.jar becomes
            // /libs/a.jar. Kept paths are joined with the path separator, giving
            // "/libs/a.jar:/libs/b.jar" on Unix.
            if (!bootJars.contains(eachUrl.getPath()) && !eachUrl.getPath().startsWith(javaHomePath)) {
                File cpComponent = new File(URI.create(eachUrl.toString()));
                if (cpComponent.exists()) {
                    if (classpath.length() > 0) {
                        classpath.append(File.pathSeparator);
                    }
                    classpath.append(cpComponent.getAbsolutePath());
                }
            }
        }

        String[] commands = new String[]{
                javadoc.getAbsolutePath(),
                "-d", new File(outputDir, "docs").getAbsolutePath(),

                "-classpath", classpath.toString(),
                "-public",
                // Since Java 8 javadoc fails on the HTML in wsimport's generated comments
                "-Xdoclint:none",
                "-use",
                "@" + filesList.getAbsolutePath()
        };

        log.info(Arrays.asList(commands).toString());
        Process process;
        try {
            process = Runtime.getRuntime().exec(commands);
        } catch (IOException e) {
            log.warning("Javadoc could not be run: " + e);
            return;
        }

        // Both output streams are drained on their own threads so javadoc cannot stall on a full
        // pipe while waitFor blocks. The captured text is used only in the warning below.
        StreamReaderThread stderrReader = new StreamReaderThread(process.getErrorStream());
        stderrReader.start();

        StreamReaderThread stdoutReader = new StreamReaderThread(process.getInputStream());
        stdoutReader.start();

        try {
            int javadocStatus = process.waitFor();
            if (javadocStatus != 0) {
                String msg = "Javadoc process exited with status " + javadocStatus
                        + "\n" + Arrays.asList(commands)
                        + "\nstderr: " + new String(stderrReader.getOutput())
                        + "\nstdout: " + new String(stdoutReader.getOutput());
                log.warning(msg);
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

    }


    /**
     * Adds each file as an entry named by its path relative to basedir, with '/' separators, and
     * recurses into directories. For basedir /tmp/s/src, the file /tmp/s/src/com/a/B.java becomes
     * com/a/B.java. The directory /tmp/s/src/com gets the entry com/, which is closed empty before
     * its children are written. Every file must lie below basedir for the substring to hold.
     */
    private static void writeJarRecursive(JarOutputStream jarStream, File basedir, File[] files) throws IOException {
        for (File file : files) {
            String entryName = file.getAbsolutePath().substring(basedir.getAbsolutePath().length() + 1).replace(File.separatorChar, '/');
            if (file.isDirectory()) {
                entryName += "/";
            }
            JarEntry entry = new JarEntry(entryName);
            jarStream.putNextEntry(entry);
            if (file.isDirectory()) {
                jarStream.closeEntry();
                writeJarRecursive(jarStream, basedir, file.listFiles());
            } else {
                FileInputStream inputStream = new FileInputStream(file);
                try {
                    IOUtils.writeInputToOutput(inputStream, jarStream, 8192);
                    jarStream.closeEntry();
                } finally {
                    inputStream.close();
                }
            }
        }
    }
}
