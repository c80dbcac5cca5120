package com.nortetix.shared;

import com.nortetix.Platform;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

  /**
   * A generic dispatcher class that uses Java's runtime and Desktop APIs. This
   * class will delegate your requests to open files (like ppt, doc...), and
   * folders (nt: explorer), to the platform-specific application configured in
   * the operating system.
   * 
   */
public class LaunchBrowser
{
  private static final Logger log
       = Logger.getLogger(LaunchBrowser.class.getName());

  /**
   * Trigger set: spaces and commas are caret-escaped only when at least one of these characters is
   * in the path, so a plain "a b.pdf" passes through unchanged.
   */
  private static final Pattern WIN_ESCAPE_PATTERN_WITHOUT_SPACES_COMMAS
       = Pattern.compile("[&()^;]");
  /**
   * Each match is prefixed with "^". For example, "Sample, Alex - Activation&HTE().PDF" becomes
   * "Sample^,^ Alex^ -^ Activation^&HTE^(^).PDF".
   */
  private static final Pattern WIN_ESCAPE_PATTERN
       = Pattern.compile("([&^();, ])");

  private boolean runInBackground;

  public LaunchBrowser() {
    this(false); // false if running InFront, true if running in background
  }

 /**
  * @param runInBackground if true, launches return immediately without waiting
  * for the exit code.
  */
  public LaunchBrowser(boolean runInBackground) {
    this.runInBackground = runInBackground; // false if running InFront, true if running in background
  }


  /**
   * Open URL in platform-specific application.
   *
   * @param path URL, file:// to open.
   * 
   * @return the exit code of the launch command, or 0 when running in background.
   */
  public int launch(String path) throws IEProcessLaunchException {
    log.info("Opening URL: " + path);
    String[] cmd;
    if (Platform.current == Platform.windows) {
      cmd = new String[] {"rundll32", "url.dll,FileProtocolHandler", path};
    } else {
      cmd = new String[] {"open", path};
    }
    return runCommand(cmd);
  }

  private int runCommand(String[] cmd) throws IEProcessLaunchException {
    try {
      Process process = Runtime.getRuntime().exec(cmd);
      // In background mode the exit code is never read, so launch failures are not reported to the
      // caller.
      if (runInBackground) {
        return 0;
      }
      else {
        process.waitFor();
        int result = process.exitValue();
        if (result != 0) {
          // On Windows, exit codes 1 and -1 are treated as non-fatal and returned as they are.
          if ((result == 1 || result == -1) && Platform.current == Platform.windows) {
            // On Windows, exit codes 1 and -1 are only logged, not treated as failures
            log.log(Level.WARNING, "URL launch failed with error code " + result + ", using args " + Arrays.asList(cmd));
          } else {
            throw new IEProcessLaunchException("URL launch failed with error code " + result + ", using args: " + Arrays.asList(cmd));
          }
        }
        return result;
      }
    }catch (IOException e) {
      // Windows error 5 is reported with the Protected Mode hint. Every other IOException is
      // wrapped unchecked.
      if(e.getMessage().contains("error=5")) {
        throw new IEProcessLaunchException("Error launching file: IE is using Protected Mode, turn OFF, "
          + "or add page to trusted sites. Check Tools-->Internet Options-->Security.");
      }else
        throw new RuntimeException(e);
    }
    catch (IEProcessLaunchException e) {
      // A failed launch reaches the caller as it is, not wrapped by the catch below
      throw e;
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }


  /**
   * Open file in platform-specific application.
   *
   * @param localFile path to local file
   * 
   * @return the exit code of the launch command, or 0 if opened via Desktop or running in background.
   */
  public int launch(File localFile) throws IEProcessLaunchException {
    // Desktop is tried first. Any Throwable from it, including an unsupported action, drops
    // through to the command-line launch.
    try {
      if (Desktop.isDesktopSupported()) {
        Desktop.getDesktop().open(localFile);
        return 0;
      }
    } catch (Throwable e) {
      log.log(Level.WARNING, "Could not open " + localFile + " using Desktop, falling back to runCommand" , e);
    }
    log.info(Platform.current == Platform.windows ? 
        "Opening Windows path: " + localFile.getAbsolutePath() :
        "Opening path: " + localFile.getAbsolutePath());
    if (Platform.current == Platform.windows) {
      String[] cmd;
      if (localFile.isDirectory()) {
        cmd = new String[] {"explorer.exe", localFile.getAbsolutePath()};
      } else {
        // Files go through cmd.exe, so the path needs caret escaping. Directories go to
        // explorer.exe as an argument and are not escaped.
        cmd = new String[] {"cmd.exe", "/C", _escapeCharsForWindowsPath(localFile.getAbsolutePath())};
      }
      log.log(Level.INFO, Arrays.asList(cmd).toString());
      return runCommand(cmd);
    } else {
      // Outside Windows, the path is handed to "open" through the String overload.
      return launch(localFile.getAbsolutePath());
    }
  }

  // Caret-escapes cmd.exe special characters, including spaces and commas, when the path contains any of &()^;
  private String _escapeCharsForWindowsPath(String path) {
    log.info("Escaping path: " + path);
    Matcher matcher = WIN_ESCAPE_PATTERN_WITHOUT_SPACES_COMMAS.matcher(path);
    if (matcher.find()) {
      path = WIN_ESCAPE_PATTERN.matcher(path).replaceAll("^$1");
    }
    log.info("Escaped result: " + path);
    return path;
  }

  static void main(String[] args) {

    String path = "C:\\DOCUME~1\\jdoe\\LOCALS~1\\Temp" +
                  "\\supercontainer_downloads" +
                  "\\test" +
                  "\\Sample, Alex - Activation&HTE().PDF";
    LaunchBrowser lb = new LaunchBrowser();
    String result = lb._escapeCharsForWindowsPath(path);
    log.info(result);
  }

  public int launch(URL url) throws IEProcessLaunchException {
    try {
      if (Desktop.isDesktopSupported()) {
        Desktop.getDesktop().browse(url.toURI());
        return 0;
      }
    } catch (Throwable e) {
      log.log(Level.WARNING, "Could not open " + url + " using Desktop, falling back to runCommand", e);
    }
    // The fallback uses the URL's external form with the same platform command.
    return launch(url.toExternalForm());
  }
}
