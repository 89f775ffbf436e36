/*
 * Detects facts about the host system and runs external commands. OS name and version start from
 * JVM system properties, and updateOsInfo replaces them with values read from the Windows registry
 * or /etc/os-release through execReadToString. detectLocalHostType classifies the host by running
 * a shell script of vendor probes on Linux or uname on FreeBSD, and caches any result other than
 * UNKNOWN so that isNetGear and isSynology reuse it. The execution helpers wrap Apache Commons
 * Exec or ProcessBuilder, each making its own choices about accepted exit codes, timeouts and
 * output capture.
 */
package com.company.product.utils;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.commons.exec.environment.EnvironmentUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

public class OsUtils {

	/**
	 * Host categories produced by detectLocalHostType; UNKNOWN is the one value that is never
	 * cached.
	 */
	public static enum LOCAL_HOST_TYPE {
		UNKNOWN, WD_NAS, QNAP_NAS, SYNOLOGY_NAS, UBUNTU, ASUSTOR_NAS, NETGEAR_NAS, NEC_HYDRASTOR, TRUENAS, FREENAS,
		WINDOWS, RASPBERRY, GENERIC_LINUX;

		/**
		 * True for the vendor NAS types and also for RASPBERRY; UBUNTU, GENERIC_LINUX, WINDOWS and
		 * UNKNOWN do not count as a NAS.
		 */
		public static boolean isNas(LOCAL_HOST_TYPE type) {
			return WD_NAS == type || QNAP_NAS == type || SYNOLOGY_NAS == type || ASUSTOR_NAS == type
					|| NETGEAR_NAS == type || NEC_HYDRASTOR == type || TRUENAS == type || FREENAS == type
					|| RASPBERRY == type;
		}
	}

	/**
	 * Result of getWindowsDriveType: UNKNOWN off Windows or when the volume type cannot be read.
	 */
	public enum WINDOWS_DRIVE_TYPE {
		UNKNOWN, LOCAL, OTHER
	}

	/**
	 * Matched with a case-sensitive contains, so the lowercase tokens only match text that was
	 * lowercased first.
	 */
	private static final String WD_NAS_TOKEN = "wdmycloud";
	private static final String WD_NAS_TOKEN2 = "mycloud";
	private static final String WD_DL_NAS_TOKEN = "linux dl";
	private static final String NETGEAR_NAS_OR_QNAP_NAS_TOKEN1 = "linux nas";
	private static final String QNAP_NAS_TOKEN2 = "linux qnap";
	private static final String QNAP_NAS_TOKEN = "qts";
	/**
	 * These two are matched with containsIgnoreCase, so their mixed case does not matter.
	 */
	private static final String TRUE_NAS_TOKEN = "TRUENAS";
	private static final String FREE_NAS_TOKEN = "FreeNAS";
	private static final String QNAP_NAS_TOKEN3 = "linux ts";
	private static final String LINUX_TOKEN = "linux";
	private static final String NAS_TOKEN = "nas";
	private static final String QNAP_NAS_TOKEN4 = "qnap";
	private static final String SYNOLOGY_NAS_TOKEN = "synology";
	private static final String ASUSTOR_NAS_TOKEN = "linux as";
	public static final String ASUSTOR_NAS_TOKEN2 = "AS_NAS_ARCH";
	public static final String ASUSTOR_NAS_TOKEN3 = "asustor";
	private static final String NETGEAR_READYNAS_TOKEN1 = "readynasos";
	private static final String NETGEAR_READYNAS_TOKEN2 = "netgear";
	private static final String NEC_HYDRA_TOKEN = "hydra";
	private static final String RASPBERRY_TOKEN = "raspberry";

	/**
	 * Not final because updateOsInfo overwrites these JVM defaults when it finds more specific
	 * values.
	 */
	private static String OS_NAME = System.getProperty("os.name");
	private static String OS_VERSION = System.getProperty("os.version");

	// shell script printing the vendor markers of the known NAS types, separated by '|'
	private static String DETECT_HOST_TYPE_COMMANDS = 
			  "#!/bin/sh\n"
			+ "OSNAME_READYNAS=`sed -n '/^\\(ReadyNASOS\\).*/s//\\1/p' /etc/issue.net 2>/dev/null`\n"
			+ "OSNAME_QNAP=`sed -n '/^.*\\(QNAP\\)/s//\\1/p' /proc/tsinfo/vendor 2>/dev/null`\n"
			+ "OSNAME_WDMYCLOUD=`sed -n '/^\\(WDMyCloud\\|MyCloud\\).*/s//\\1/p' /etc/model 2>/dev/null`\n"
			+ "OSNAME_SYNOLOGY=`uname -a 2>/dev/null | sed -n '/^Linux.*\\(synology\\).*/s//\\1/p'`\n"
			+ "OSNAME_ASUSTOR=`sed -n '/^Vendor = \\(ASUSTOR\\)/s//\\1/p' /etc/default/nas.conf 2>/dev/null`\n"
			+ "OSNAME_UBUNTU=`if command -v lsb_release > /dev/null; then lsb_release -a 2>/dev/null; fi`\n"
			+ "OSNAME_RASPBERRY=`cat /sys/firmware/devicetree/base/model 2>/dev/null | tr -d '\\0'`\n"
			+ "echo -n \"$OSNAME_READYNAS|$OSNAME_QNAP|$OSNAME_WDMYCLOUD|$OSNAME_SYNOLOGY|$OSNAME_ASUSTOR|$OSNAME_UBUNTU|$OSNAME_RASPBERRY\"";

	/**
	 * Windows volume type codes; getWindowsDriveType compares against WINDOWS_DRIVE_TYPE_LOCAL
	 * only.
	 */
	private static final int WINDOWS_DRIVE_TYPE_REMOVABLE = 2;
	private static final int WINDOWS_DRIVE_TYPE_LOCAL = 3;
	private static final int WINDOWS_DRIVE_TYPE_NETWORK = 4;
	private static final int WINDOWS_DRIVE_TYPE_CDROM = 5;

	public static String getOsName() {
		return OS_NAME;
	}

	public static String getOsVersion() {
		return OS_VERSION;
	}

	/**
	 * Any failure is printed and leaves the current values as they are, because the fields are
	 * assigned only when a value was found; found values are trimmed first.
	 */
	public static void updateOsInfo() {
		String osName = null;
		String osVersion = null;
		try {
			if (isWindows()) {
				// reg query prints the key path and then a "name type value" line, which
				// extractWindowsRegistryValue reduces to the value.
				String osNameLines = execReadToString("reg query \"HKLM\\SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\" /v ProductName", false);
				String extractedOsName = extractWindowsRegistryValue(osNameLines);
				String currentBuildLines = execReadToString("reg query \"HKLM\\SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\" /v CurrentBuild", false);
				String extractedCurrentBuild = extractWindowsRegistryValue(currentBuildLines);
				if (extractedOsName != null) {
					osName = extractedOsName;
					// The build is compared as a string: "22631" sorts above "22000", so "Windows
					// 10 Pro" becomes "Windows 11 Pro"; every "10" in the name is replaced.
					if (extractedCurrentBuild != null && extractedCurrentBuild.compareTo("22000") >= 0) {
						osName = osName.replace("10", "11");
					}
				}
				// DisplayVersion has its own try, so a failure there keeps the product name
				// already found.
				try {
					String osVersionLines = execReadToString("reg query \"HKLM\\SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\" /v DisplayVersion", false);
					String extractedOsVersion = extractWindowsRegistryValue(osVersionLines);
					if (extractedOsVersion != null) {
						osVersion = extractedOsVersion;
					}
				} catch (Throwable t) {
					t.printStackTrace();
				}
			} else {
				String osRelease = execReadToString("cat /etc/os-release", false);
				if ( osRelease != null ) {
					// A later matching line overwrites an earlier one, and surrounding quotes are
					// stripped, so PRETTY_NAME="Debian GNU/Linux 12" gives Debian GNU/Linux 12.
					String[] lines = osRelease.split("\\r?\\n");
					for ( String line : lines ) {
						line = line.trim();
						final String PRETTY_NAME = "PRETTY_NAME=";
						if ( line.startsWith(PRETTY_NAME) ) {
							osName = StringUtils.strip(line.substring(PRETTY_NAME.length()), "\"'");
						}
						if ( line.startsWith("VERSION_ID") ) {
							osVersion = StringUtils.strip(line.substring("VERSION_ID=".length()), "\"'");
						}
					}
				} else {
					// lsb_release -a
					String lsbRelease = execReadToString("lsb_release -a", false);
					if ( lsbRelease != null ) {
						String[] lines = lsbRelease.split("\\r?\\n");
						for ( String line : lines ) {
							if ( line.startsWith("Distributor ID:") ) {
								// The value keeps its leading tab or spaces until the trim applied
								// when the field is assigned.
								osName = line.substring("Distributor ID:".length());
							}
							if ( line.startsWith("Release:") ) {
								osVersion = line.substring("Release:".length());
							}
						}
					}
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		if ( osName != null ) {
			OsUtils.OS_NAME = osName.trim();
		}
		if ( osVersion != null ) {
			OsUtils.OS_VERSION = osVersion.trim();
		}
	}

	/**
	 * Returns null unless the trimmed output has exactly two lines and the second has at least
	 * three whitespace-separated tokens. For the lines "HKEY_LOCAL_MACHINE\...\CurrentVersion" and
	 * "    ProductName    REG_SZ    Windows 10 Pro" the result is "Windows 10 Pro"; runs of spaces
	 * inside a value collapse to one space.
	 */
	private static String extractWindowsRegistryValue(String output) {
        if (output != null) {
            String[] lines = output.trim().split("\\r?\\n");
            String valueLine = null;

            // The output typically has two lines: one for the key and one for the value
            if (lines.length == 2) {
                valueLine = lines[1]; // The line containing the value
            }

            if (valueLine != null) {
                // Split by whitespace: name, type, then the value starting at the third token
                String[] parts = valueLine.trim().split("\\s+");
                if (parts.length >= 3) {
                	// the value can be composed of multiple words
                	StringBuilder sb = new StringBuilder(parts[2]);
                	for (int i = 3; i < parts.length; ++i) {
                		sb.append(" ");
                		sb.append(parts[i]);
                	}
                    return sb.toString();
                }
            }
        }
        return null;
    }

	/**
	 * True only on the Windows versions that Commons Lang reports as NT, 2000, XP, 2003, 95, 98 or
	 * ME.
	 */
	public static boolean isOsPreVista() {
		return isWindows() && (SystemUtils.IS_OS_WINDOWS_NT || SystemUtils.IS_OS_WINDOWS_2000
				|| SystemUtils.IS_OS_WINDOWS_XP || SystemUtils.IS_OS_WINDOWS_2003 || SystemUtils.IS_OS_WINDOWS_95
				|| SystemUtils.IS_OS_WINDOWS_98 || SystemUtils.IS_OS_WINDOWS_ME);
	}

	public static boolean isWindows() {
		return SystemUtils.IS_OS_WINDOWS;
	}

	public static boolean isUnix() {
		return SystemUtils.IS_OS_UNIX;
	}

	public static boolean isFreeBSD() {
		return SystemUtils.IS_OS_FREE_BSD;
	}

	public static boolean isLinux() {
		return SystemUtils.IS_OS_LINUX;
	}

	/**
	 * Does nothing when there is no desktop or no browse action; any error, runtime ones included,
	 * is rethrown wrapped in an IOException.
	 */
	public static void openBrowserWindow(URI path) throws IOException {
		try {
			//If the operating system has a desktop environment installed, then and only then will open a default web browser to the URL
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(path);
			}
			return;
		} catch (Throwable t) {
			throw new IOException(t);
		}
	}

	/**
	 * @param execCommand
	 * @param ignoreExitCode
	 * @return stdout of the command
	 * @throws IOException
	 */
	public static String execReadToString(String execCommand, boolean ignoreExitCode) throws IOException {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		CommandLine commandline = CommandLine.parse(execCommand);
		DefaultExecutor exec = new DefaultExecutor();
		// By default only exit value 0 is accepted and any other exit throws ExecuteException;
		// setExitValues(null) turns the check off.
		if (ignoreExitCode) {
			exec.setExitValues(null);
		}
		// The single-stream handler pumps both stdout and stderr into the same buffer, so error
		// text is part of the returned string.
		PumpStreamHandler streamHandler = new PumpStreamHandler(outputStream);
		exec.setStreamHandler(streamHandler);
		exec.execute(commandline);
		// Decoded with the platform default charset; no timeout is set, so the call blocks until
		// the process ends.
		return outputStream.toString();
	}

	/**
	 * @param execCommand
	 * @param ignoreExitCode
	 * @param timeoutMs
	 * @return stdout of the command
	 * @throws IOException
	 */
	public static String execReadToString(String execCommand, boolean ignoreExitCode, long timeoutMs) throws IOException {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		CommandLine commandline = CommandLine.parse(execCommand);
		DefaultExecutor exec = new DefaultExecutor();
		exec.setStreamHandler(new PumpStreamHandler(outputStream));
		if (ignoreExitCode) {
			exec.setExitValues(null);
		}
		// The watchdog kills the process after timeoutMs. A kill is reported as an
		// ExecuteException carrying the timeout, e.g. 5000 prints as "5000ms" because the ######
		// pattern has no grouping separator.
		ExecuteWatchdog watchdog = new ExecuteWatchdog(timeoutMs);
		exec.setWatchdog(watchdog);
		try {
			// Execute the command:
			int exitCode = exec.execute(commandline);
			// Needed when ignoreExitCode accepts every exit value, because the killed process then
			// makes execute return normally instead of throwing.
			if (watchdog.killedProcess()) {
				throw new ExecuteException(
						MessageFormat.format("Timeout waiting for process to finish ({0,number,######}ms).", timeoutMs),
						exitCode);
			}
			return ignoreExitCode || exitCode == 0 ? outputStream.toString() : null;
		} catch (ExecuteException e) {
			// In case of a timeout, watchdog.killedProcess() will return true.
			if (watchdog.killedProcess()) {
				throw new ExecuteException(
						MessageFormat.format("Timeout waiting for process to finish ({0,number,######}ms).", timeoutMs),
						e.getExitValue());
			}
			// Other failures, such as a rejected exit value, propagate unchanged.
			throw e;
		}
	}

	/**
	 * Outcome of execCommand(String, File): an exit code with success true, or the caught
	 * ExecuteException with success false and exit code 0.
	 */
	public static class ExecCommandResponse {
		private final boolean success;
		private final int exitCode;
		private final Exception exception;

		public ExecCommandResponse(int exitCode) {
			super();
			this.success = true;
			this.exitCode = exitCode;
			this.exception = null;
		}

		public ExecCommandResponse(Exception e) {
			super();
			this.success = false;
			this.exitCode = 0;
			this.exception = e;
		}

		public boolean isSuccess() {
			return success;
		}

		public int getExitCode() {
			return exitCode;
		}

		public Exception getException() {
			return exception;
		}
	}

	/**
	 * Runs with a copy of the JVM process environment, and in workDir when it is non-null; output
	 * is not captured for the caller. An ExecuteException is returned inside the response, while
	 * other IOExceptions propagate.
	 */
	public static ExecCommandResponse execCommand(String command, File workDir) throws IOException {
		try {
			CommandLine commandline = CommandLine.parse(command);
			DefaultExecutor exec = new DefaultExecutor();
			Map<String, String> env = EnvironmentUtils.getProcEnvironment();
			if ( workDir != null ) {
				exec.setWorkingDirectory(workDir);
			}
			int exitCode = exec.execute(commandline, env);
			return new ExecCommandResponse(exitCode);
		} catch (ExecuteException e) {
			// the exitValue wasn't 0 so this is an error
			return new ExecCommandResponse(e);
		}
	}

	/**
	 * 
	 * @param executable
	 * @param workDir
	 * @param params
	 * @param waitTime
	 *	<p>how long to wait for the subprocess, then kill it if still running.</p>
	 * @param successExitCodes
	 * @return the exit code of the process
	 * @throws IOException
	 */
	public static int execCommand(String executable, File workDir, String params, int waitTime, Integer successExitCodes[])
			throws IOException {
		// The executable is the first element, and params is split into arguments by Commons
		// Exec's own parsing.
		CommandLine cmdLine = new CommandLine(executable);
		cmdLine.addArguments(params);
		DefaultExecutor executor = new DefaultExecutor();
		executor.setWorkingDirectory(workDir);
		// Only the listed exit codes count as success. A null array turns the exit-code check off,
		// while a null element throws a NullPointerException in toPrimitive.
		executor.setExitValues(ArrayUtils.toPrimitive(successExitCodes));
		// waitTime is in milliseconds, as the timeout message shows.
		ExecuteWatchdog watchdog = new ExecuteWatchdog(waitTime);
		executor.setWatchdog(watchdog);
		try {
			// Execute the command:
			int exitCode = executor.execute(cmdLine);
			return exitCode;
		} catch (ExecuteException e) {
			// In case of a timeout, watchdog.killedProcess() will return true.
			if (watchdog.killedProcess()) {
				throw new ExecuteException(
						MessageFormat.format("Timeout waiting for process to finish ({0,number,######}ms).", waitTime),
						e.getExitValue());
			}
			throw e;
		}
	}

	/**
	 * 
	 * @param command
	 * @return the exit code and the merged stdout/stderr of the command
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public static ExecuteCmdResponse executeCmd(String... command) throws IOException, InterruptedException {
		// Runs the program directly, without a shell, and merges stderr into stdout so one stream
		// holds all output.
		ProcessBuilder builder = new ProcessBuilder()
			.command(command)
			.redirectErrorStream(true);
		final Process process = builder.start();
		// read the output before waiting, a full pipe would block the process
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// The loop ends when the process closes its output, and the whole output is kept in
		// memory.
		for (int read; (read = process.getInputStream().read(buffer)) != -1;) {
			output.write(buffer, 0, read);
		}
		return new ExecuteCmdResponse(process.waitFor(), new ByteArrayInputStream(output.toByteArray()));
	}
	
	/**
	 * Holds the exit code and the captured bytes; getStdOut decodes them on the first call and
	 * caches the string.
	 */
	public static class ExecuteCmdResponse {
		private final int exitCode;
		private volatile String stdOut;
		private final InputStream is;
		public ExecuteCmdResponse(int exitCode, InputStream is) {
			this.exitCode = exitCode;
			this.is = is;
		}
		/**
		 * Synchronized so that concurrent first calls decode only once. It uses the platform
		 * charset and joins lines with the platform separator, adding no trailing separator, so
		 * "a\nb\n" and "a\r\nb" both give "a" + separator + "b".
		 */
		public synchronized String getStdOut() throws IOException {
			if ( stdOut == null ) {
				String newLine = System.getProperty("line.separator");
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				StringBuilder result = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
				    if ( result.length() > 0 ) {
				        result.append(newLine);
				    }
				    result.append(line);
				}
				stdOut = result.toString();
			}
			return stdOut;
		}
		public int getExitCode() {
			return exitCode;
		}
	}

	/**
	 * Passes the whole command as one argument to /bin/sh -c with quoting disabled, so the shell
	 * interprets pipes, redirects and variables. stdout and stderr share one buffer, and null is
	 * returned only for a non-zero exit when exit codes are not ignored.
	 */
	public static String execCommandLinux(String command, boolean ignoreExitCode) throws IOException {
		String shell = "/bin/sh";
		CommandLine cmdLine = new CommandLine(shell);
		cmdLine.addArgument("-c", false);
		cmdLine.addArgument(command, false);
		
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		DefaultExecutor executor = new DefaultExecutor();
		executor.setStreamHandler(new PumpStreamHandler(outputStream));
		if (ignoreExitCode) {
			executor.setExitValues(null);
		}
		int exitCode = executor.execute(cmdLine);
		return ignoreExitCode || exitCode == 0 ? outputStream.toString() : null;
	}

	/**
	 * Captures everything after "Vendor = " to the end of the line; used by isAsustor.
	 */
	private static Pattern vendorPattern = Pattern.compile("Vendor = (.*)");
	
	/**
	 * Guarded by the synchronized detectLocalHostType, and it only ever holds results other than
	 * UNKNOWN.
	 */
	private static LOCAL_HOST_TYPE cachedLocalHostType = null;

	/**
	 * detects the type of the local host. on Linux a detection shell script is
	 * written to a temp file and executed, on FreeBSD the output of uname is
	 * checked. a detected type is cached
	 * 
	 * @return the detected host type, UNKNOWN if it couldn't be detected
	 */
	public static synchronized LOCAL_HOST_TYPE detectLocalHostType() {
		// Once a value is cached it is returned without running any probe again.
		if ( cachedLocalHostType != null ) {
			return cachedLocalHostType;
		}
		LOCAL_HOST_TYPE result = null;
		if (SystemUtils.IS_OS_WINDOWS) {
			result = LOCAL_HOST_TYPE.WINDOWS;
		} else if (SystemUtils.IS_OS_LINUX) {
			String system = null;
			Path tempFile = null;
			try {
				// write the detection script to a temp file only the owner may modify
				Set<PosixFilePermission> filePerm = PosixFilePermissions.fromString("rwx------");
				FileAttribute<Set<PosixFilePermission>> fileAttr = PosixFilePermissions.asFileAttribute(filePerm);
				tempFile = Files.createTempFile("detectHostType-", ".sh", fileAttr);
				Files.write(tempFile, DETECT_HOST_TYPE_COMMANDS.getBytes(StandardCharsets.UTF_8));
				// Each command throws on a non-zero exit, and the catch below swallows that,
				// leaving system null.
				execReadToString("chmod 700 " + tempFile.toAbsolutePath().toString(), false);
				// The output is the seven probe results joined by '|', e.g. "|QNAP|||||" when only
				// the QNAP vendor file matches.
				system = execReadToString("sh " + tempFile.toAbsolutePath().toString(), false);
			} catch (Throwable e) {
			}
			// The script file is deleted whether or not it ran.
			if ( tempFile != null ) {
				tempFile.toFile().delete();
			}
			if (StringUtils.isNotEmpty(system)) {
				String systemName = system.toLowerCase();
				// The first matching token wins, so order settles overlaps: output containing both
				// a Raspberry model and "debian" gives RASPBERRY because that check comes first.
				if ( systemName.contains(WD_NAS_TOKEN) || systemName.contains(WD_NAS_TOKEN2) ) {
					result = LOCAL_HOST_TYPE.WD_NAS;
				} else if (systemName.contains(NETGEAR_READYNAS_TOKEN1)) {
					result = LOCAL_HOST_TYPE.NETGEAR_NAS;
				} else if (systemName.contains(QNAP_NAS_TOKEN4)) {
					result = LOCAL_HOST_TYPE.QNAP_NAS;
				} else if (systemName.contains(SYNOLOGY_NAS_TOKEN)) {
					result = LOCAL_HOST_TYPE.SYNOLOGY_NAS;
				} else if (systemName.contains(ASUSTOR_NAS_TOKEN3)) {
					result = LOCAL_HOST_TYPE.ASUSTOR_NAS;
				} else if (systemName.contains(NEC_HYDRA_TOKEN)) {
					result = LOCAL_HOST_TYPE.NEC_HYDRASTOR;
				} else if (systemName.contains(RASPBERRY_TOKEN)) {
					result = LOCAL_HOST_TYPE.RASPBERRY;
				} else if (systemName.contains("debian")
						|| systemName.contains("ubuntu")) {
					result = LOCAL_HOST_TYPE.UBUNTU;
				}
			}
			// Every Linux host gets a type at this point, so a Linux result is always cached.
			if ( result == null ) {
				result = LOCAL_HOST_TYPE.GENERIC_LINUX;
			}
		} else if (SystemUtils.IS_OS_FREE_BSD) {
			try {
				String system = null;
				try {
					system = execReadToString("uname -a", false);
				} catch (Throwable e) {
				}
				// A uname output without either NAS name leaves result null.
				if (StringUtils.isNotEmpty(system)) {
					String systemName = system.toLowerCase();
					if (StringUtils.containsIgnoreCase(systemName, TRUE_NAS_TOKEN)) {
						result = LOCAL_HOST_TYPE.TRUENAS;
					} else if (StringUtils.containsIgnoreCase(systemName, FREE_NAS_TOKEN)) {
						result = LOCAL_HOST_TYPE.FREENAS;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// UNKNOWN is not cached, so an unmatched FreeBSD host or another system runs detection
		// again on every call.
		if ( result == null ) {
			return LOCAL_HOST_TYPE.UNKNOWN;
		}
		cachedLocalHostType = result;
		return result;
	}
	
	/**
	 * Both checks reuse the cached detection after the first call that produced a type.
	 */
	public static boolean isNetGear() {
		LOCAL_HOST_TYPE localHostType = detectLocalHostType();
		return LOCAL_HOST_TYPE.NETGEAR_NAS.equals(localHostType);
	}
	
	public static boolean isSynology() {
		LOCAL_HOST_TYPE localHostType = detectLocalHostType();
		return LOCAL_HOST_TYPE.SYNOLOGY_NAS.equals(localHostType);
	}
	

	/**
	 * Case-sensitive: true for "linux qnap" or "linux ts", or when "linux", "nas" and "qnap" all
	 * appear anywhere in the text.
	 */
	private static boolean isQnap(String output) {
		return output.contains(QNAP_NAS_TOKEN2) || output.contains(QNAP_NAS_TOKEN3) || (output.contains(LINUX_TOKEN) && output.contains(NAS_TOKEN) && output.contains(QNAP_NAS_TOKEN4));
	}

	/**
	 * First checks the text and the AS_NAS_ARCH environment variable, then reads /etc/nas.conf and
	 * looks for a Vendor line whose captured rest equals "ASUSTOR" exactly; any failure during
	 * that read gives false.
	 */
	private static boolean isAsustor(String output) {
		if ( output.contains(ASUSTOR_NAS_TOKEN) || System.getenv().containsKey(ASUSTOR_NAS_TOKEN2) ) {
			return true;
		}
		try {
			output = execReadToString("cat /etc/nas.conf", false);
			Matcher matcher = vendorPattern.matcher(output);
			while (matcher.find()) {
				if (ASUSTOR_NAS_TOKEN3.toUpperCase().equals(matcher.group(1))) {
					return true;
				}
			}
		} catch (Throwable e) {
		}
		return false;
	}
	
	/**
	 * Reads the private volType field of the platform FileStore by reflection, which needs JDK
	 * internals opened to this code. Any failure, such as a missing field or denied access, is
	 * printed and gives UNKNOWN.
	 */
	public static WINDOWS_DRIVE_TYPE getWindowsDriveType(File root) {
		try {
			if ( !isWindows() ) {
				return WINDOWS_DRIVE_TYPE.UNKNOWN;
			}
			FileStore store = Files.getFileStore(root.toPath());
			// WindowsFileStore is a Java Internal Class 
		    Class<? extends FileStore> clazz = store.getClass();
			Field field = clazz.getDeclaredField("volType");
			field.setAccessible(true);
			int volType = (Integer) field.get(store);
			// Only the local code maps to LOCAL; the removable, network and CD-ROM codes, and any
			// other code, all map to OTHER.
			return volType == WINDOWS_DRIVE_TYPE_LOCAL ? WINDOWS_DRIVE_TYPE.LOCAL : WINDOWS_DRIVE_TYPE.OTHER;
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return WINDOWS_DRIVE_TYPE.UNKNOWN;
	}
}
