/*
 * Turns a WSDL into Java classes under java.io.tmpdir and returns a class loader over the compiled
 * output. generateClasses picks the soapclient_export or soapclient directory and empties its src
 * and classes subdirectories. For export, wsimport then writes both sources and classes. Otherwise
 * XJC writes sources and an external javac compiles them against the JAXB API jar. Both paths
 * write the fileslist of quoted source paths, and the getters expose the directories of the last
 * run for StubsBundle.
 */
package com.nortetix.soapclient.schema;

import com.nortetix.infrastructure.JdkLocator;
import com.nortetix.io.DirectoryUtils;
import com.nortetix.io.IOUtils;
import com.nortetix.io.StreamReaderThread;
import com.nortetix.shared.DebugTimer;
import com.sun.tools.ws.wscompile.WsimportTool;
import com.sun.tools.xjc.Driver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Writer;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.util.Arrays;

import javax.xml.bind.JAXBContext;

public class Generator {
    private File srcDir;
    private File compiledDir;
    private File basedir;


    /**
     * Loaders from earlier calls with the same flag share the classes directory that this call
     * clears and refills.
     */
    public ClassLoader generateClasses(URL wsdlUrl, boolean isForExport) throws IOException, SchemaException {
        if (isForExport) {
            basedir = new File(System.getProperty("java.io.tmpdir"), "soapclient_export");
        } else {
            basedir = new File(System.getProperty("java.io.tmpdir"), "soapclient");
        }
        srcDir = new File(basedir, "src");
        IOUtils.deleteRecursive(srcDir);
        srcDir.mkdirs();

        compiledDir = new File(basedir, "classes");
        IOUtils.deleteRecursive(compiledDir);
        compiledDir.mkdirs();

        if (isForExport) {
            compileSchemaJAXWS(wsdlUrl, basedir, srcDir, compiledDir);
        } else {
            compileSchemaWithXJC(wsdlUrl, basedir, srcDir, compiledDir);
        }
        // With no explicit parent, the new loader delegates to the system class loader.
        return new URLClassLoader(new URL[]{compiledDir.toURL()});

    }

    public File getSrcDir() {
        return srcDir;
    }

    public File getCompiledDir() {
        return compiledDir;
    }

    public File getBasedir() {
        return basedir;
    }

    /**
     * Runs wsimport in-process, with -d for classes, -s for kept sources and -XadditionalHeaders.
     * Its captured output is echoed to stderr. Any "[ERROR]" in that output becomes a
     * SchemaException carrying the full text, and any throwable from the tool is wrapped in a
     * RuntimeException.
     */
    private void compileSchemaJAXWS(URL wsdlUrl, File baseDir, File srcDir, File classDir) throws IOException, SchemaException {
        DebugTimer dt = new DebugTimer("Creating and configuring compiler");
        String[] args = {
                "-d", classDir.getCanonicalPath(),
                "-s", srcDir.getCanonicalPath(),
                wsdlUrl.toExternalForm(),
                "-XadditionalHeaders"
        };

        dt.markTime("Running compiler");
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            new WsimportTool(baos).run(args);
        } catch (Throwable throwable) {
            throw new RuntimeException(throwable);

        }

        System.err.write(baos.toByteArray());

        String compilerOutput = new String(baos.toByteArray());
        if (compilerOutput.contains("[ERROR]")) {
            throw new SchemaException(compilerOutput);
        }
        dt.stop();
        writeSourceFilesList(baseDir, srcDir);
    }


    /**
     * Runs XJC in WSDL mode to write sources only, capturing its error stream, then compiles the
     * sources with javac from the located JDK.
     */
    private void compileSchemaWithXJC(URL wsdlUrl, File baseDir, File srcDir, File classDir) throws IOException, SchemaException {
        DebugTimer dt = new DebugTimer("Downloading URL and generating java source code");
        String[] args = new String[]{
                "-d", srcDir.getCanonicalPath(),
                "-wsdl",
                wsdlUrl.toExternalForm()
        };

        PrintStream outStream = System.out;
        ByteArrayOutputStream errorBytes = new ByteArrayOutputStream();
        PrintStream errStream = new PrintStream(errorBytes);
        int errCode;
        try {
            errCode = Driver.run(args, outStream, errStream);
        } catch (Exception e) {
            // When XJC has already written error text, that text is reported in place of the
            // exception.
            if (errorBytes.size() > 0) {
                throw new RuntimeException(errorBytes.toString());
            }
            throw new RuntimeException(e);
        } catch (InternalError e) {
            throw new RuntimeException("Due to a regression bug from Sun, you cannot run this application with Java Web Start in Java 1.5 update 16.\nSee Bug ID 6746185 at http://bugs.sun.com/bugdatabase/view_bug.do?bug_id=6746185. Upgrade your Java version and try again.", e);
        }

        System.err.write(errorBytes.toByteArray());

        // A nonzero XJC status is classified by its error text. A mention of 'soapenc: is reported
        // as an encoded service; anything else is reported as a structural WSDL error.
        if (errCode != 0) {
            String errString = new String(errorBytes.toByteArray());
            if (errString.contains("'soapenc:")) {
                throw new SchemaException("This Web Service is encoded. Only literal style Web Services are supported\n." + errString);
            }

            throw new SchemaException("There is a structural error in the WSDL schema for this Web Service: \n" + errString);
        }

        dt.markTime("Generating source code files list");
        File sourceListFile = writeSourceFilesList(baseDir, srcDir);


        dt.markTime("Compiling java source code...");

        File javaBinDir = new File(JdkLocator.findJdkDirectory(), "bin");
        File javac = new File(javaBinDir, "javac");
        // The plain javac name is tried first and the Windows javac.exe name second.
        if (!javac.exists())
            javac = new File(javac.getAbsolutePath() + ".exe");
        if (!javac.exists())
            throw new RuntimeException("Could not find the java compiler at " + javac.getAbsolutePath() + ". You only have the JRE (Java Runtime Environment) installed. You must download the JDK (Java Development Kit) from Sun in order to use this software.");

        // getClassLoader returns null for classes from the bootstrap loader, so the system loader
        // is used to locate the class file instead.
        ClassLoader loader = JAXBContext.class.getClassLoader();
        if (loader == null)
            loader = ClassLoader.getSystemClassLoader();
        URL jaxbJarUrl = loader.getResource("javax/xml/bind/JAXBContext.class");
        String jaxbJarPath = URLDecoder.decode(jaxbJarUrl.getPath(), "utf-8");
        // Cuts the jar URL path down to the jar file, which requires JAXBContext to be loaded from
        // a jar. For file:/opt/lib/jaxb-api.jar!/javax/xml/bind/JAXBContext.class the result is
        // /opt/lib/jaxb-api.jar, and decoding first turns %20 back into spaces.
        jaxbJarPath = jaxbJarPath.substring("file:".length(), jaxbJarPath.indexOf('!'));
        String[] cmds = new String[]{
                javac.getAbsolutePath(),
                "-cp", jaxbJarPath,
                "-d", classDir.getAbsolutePath(),
                "@" + sourceListFile.getAbsolutePath()
        };

        System.err.println(Arrays.asList(cmds));
        Process process = Runtime.getRuntime().exec(cmds);

        // Both streams are drained on their own threads so javac cannot block on a full pipe. They
        // are printed only on a nonzero status.
        StreamReaderThread stdout = new StreamReaderThread(process.getInputStream());
        stdout.start();

        StreamReaderThread stderr = new StreamReaderThread(process.getErrorStream());
        stderr.start();

        int statusCode = 0;
        try {
            statusCode = process.waitFor();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        if (statusCode != 0) {
            System.out.println("stdout: " + new String(stdout.getOutput()));
            System.err.println("stderr: " + new String(stderr.getOutput()));
            throw new RuntimeException("Status code is " + statusCode);
        }

        dt.stop();
    }

    /**
     * Recursively collects every .java file under srcDir and writes their paths to
     * baseDir/fileslist, one per line, returning that file. An empty result throws
     * IllegalStateException.
     */
    private File writeSourceFilesList(File baseDir, File srcDir) throws IOException {
        File[] sourceFiles = DirectoryUtils.listRecursive(srcDir, new FileFilter() {
            public boolean accept(File pathname) {
                return pathname.getName().endsWith(".java");
            }
        });

        if (sourceFiles.length == 0)
            throw new IllegalStateException("No source files found in " + srcDir + "; this usually means that the WSDL did not contain any schema elements.");

        // Each path is quoted, with its backslashes escaped, so javac and javadoc keep a path
        // with spaces as one argument.
        File sourceListFile = new File(baseDir, "fileslist");
        Writer sourceList = new FileWriter(sourceListFile);
        for (File eachFile : sourceFiles) {
            // For example, C:\out\a b\X.java is written as "C:\\out\\a b\\X.java".
            sourceList.write("\"" + eachFile.getAbsolutePath().replace("\\", "\\\\") + "\"\n");
        }
        sourceList.close();
        return sourceListFile;
    }

}
