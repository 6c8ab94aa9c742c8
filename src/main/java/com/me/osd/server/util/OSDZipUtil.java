/*
 * Builds a zip by starting a separate Java process from the installation's bundled runtime and
 * passing it the JSON array string as its only argument. The child's standard output, read line by
 * line, is returned. Any text the child writes to standard error becomes an exception, raised only
 * after stdout has been read to the end. The shared instance is created lazily on first use.
 */
package com.me.osd.server.util;

import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringJoiner;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class OSDZipUtil {

	private static OSDZipUtil osdZipUtil = null;
	
	public static synchronized OSDZipUtil getInstance()
	{
		if(osdZipUtil ==null)
		{
			osdZipUtil = new OSDZipUtil();
		}
		return osdZipUtil;
	}
	
	/**
	 * The classpath entries are joined with ';' and the runtime is java.exe under the
	 * installation's jre folder. The child's stdin is closed right away, since nothing is sent to
	 * it.
	 */
	public String createZipFileByExecJar(String jsonArrayString) throws Exception {
        String serverHomePath = SyMUtil.getInstallationDir();
        String execJarPath = serverHomePath + File.separator + "lib" + File.separator + "OSDeployerZip.jar";
        String jsonJarPath = serverHomePath + File.separator + "lib" + File.separator + "json.jar";
        String frameworkJarPath = serverHomePath + File.separator + "lib" + File.separator + "AdventNetDesktopCentral.jar";
        String mainClassPath = "com.me.osd.server.zipper.ZipperMain";
        String javaExePath = serverHomePath + File.separator + "jre" + File.separator + "bin" + File.separator + "java.exe";

        Process pr = Runtime.getRuntime().exec(new String[] { javaExePath, "-cp", execJarPath + ";" + jsonJarPath + ";" + frameworkJarPath, mainClassPath, jsonArrayString });
        pr.getOutputStream().close();
        // Stderr is read on a thread of its own while stdout is read, so neither pipe fills up.
        FutureTask<Void> errorReader = new FutureTask<>(() -> { processErrorStream(pr.getErrorStream()); return null; });
        new Thread(errorReader).start();
        String output = getoutput(pr);
        // Check for errors
        try {
            // Waits for the stderr reader to finish. An exception thrown by processErrorStream is
            // unwrapped and rethrown, so stderr text fails the call even though stdout was read.
            errorReader.get();
        } catch (ExecutionException e) {
            throw (Exception) e.getCause();
        }
        return output;
    }

    /**
     * Reads until the child closes stdout. Lines are joined with '\n', so the result has no
     * trailing newline.
     */
    private String getoutput(Process pr) throws IOException {
        String line;
        BufferedReader stdout = new BufferedReader(new InputStreamReader(pr.getInputStream()));
        StringJoiner joiner = new StringJoiner("\n");
        while ((line = stdout.readLine()) != null) {
            joiner.add(line);
        }
        stdout.close();
        return joiner.toString();
    }

    private void processErrorStream(InputStream errorStream) throws Exception {
        String error;
        BufferedReader stderr = new BufferedReader(new InputStreamReader(errorStream));
        StringJoiner joiner = new StringJoiner("\n");
        while ((error = stderr.readLine()) != null) {
            joiner.add(error);
        }
        stderr.close();
        error = joiner.toString();
        // Any non-empty stderr output, even a warning, fails the whole zip call.
        if (error != null && !"".equals(error)) {
            throw new Exception("Exception while ziping/compressing drivers " + error);
        }
    }
}
