/*
 * Runs OsUtils against real processes: shell commands for the exec helpers, and the fake cat and
 * uname scripts on the PATH for OS and host detection. It therefore needs a POSIX shell with echo,
 * expr, sleep, touch, ls, head and tr. The exec helpers handle a nonzero exit in different ways:
 * through a boolean flag, through a list of accepted exit codes, or through a response object that
 * reports the failure instead of throwing.
 */
package com.company.product.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.EnumSet;

import org.apache.commons.exec.ExecuteException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.company.product.utils.OsUtils.LOCAL_HOST_TYPE;

class OsUtilsTest {

	@TempDir
	Path dir;

	/** the fake cat in src/test/resources/fakebin gives a Fedora /etc/os-release, with an unquoted VERSION_ID */
	@Test
	void updateOsInfoReadsOsRelease() throws Exception {
		// The getters are checked only after updateOsInfo has run, since they report what that
		// call stored.
		OsUtils.updateOsInfo();
		assertEquals("Fedora Linux 41 (Server Edition)", OsUtils.getOsName());
		assertEquals("41", OsUtils.getOsVersion());
	}

	@Test
	void execReadToStringReturnsOutputAndChecksExitCode() throws Exception {
		assertEquals("hello\n", OsUtils.execReadToString("echo hello", false));
		// expr 0 prints 0 but exits with status 1, so with the flag false the exit throws, and
		// with true the output "0\n" is still returned.
		assertThrows(ExecuteException.class, () -> OsUtils.execReadToString("expr 0", false));
		assertEquals("0\n", OsUtils.execReadToString("expr 0", true));
	}

	@Test
	void execReadToStringWithTimeout() throws Exception {
		assertEquals("hello\n", OsUtils.execReadToString("echo hello", false, 10000));
		// A 500 timeout must stop a 30 second sleep early, and the timeout surfaces as an
		// ExecuteException.
		ExecuteException e = assertThrows(ExecuteException.class, () -> OsUtils.execReadToString("sleep 30", false, 500));
		assertTrue(e.getMessage().contains("Timeout"), e.getMessage());
	}

	@Test
	void execCommandRunsInWorkDir() throws Exception {
		// The relative path resolves against the given work directory, so the file must appear in
		// the temp directory.
		OsUtils.ExecCommandResponse response = OsUtils.execCommand("touch created.txt", dir.toFile());
		assertTrue(response.isSuccess());
		assertEquals(0, response.getExitCode());
		assertTrue(Files.exists(dir.resolve("created.txt")));

		// A failing command gives an unsuccessful response that carries the exception, instead of
		// throwing.
		OsUtils.ExecCommandResponse failed = OsUtils.execCommand("ls /no-such-path", dir.toFile());
		assertFalse(failed.isSuccess());
		assertNotNull(failed.getException());
	}

	@Test
	void execCommandAcceptsGivenExitCodesAndTimesOut() throws Exception {
		File workDir = dir.toFile();
		// ls on a missing path is expected to exit with 2, which is in the accepted list, so that
		// code is returned instead of thrown.
		assertEquals(2, OsUtils.execCommand("ls", workDir, "/no-such-path", 10000, new Integer[] { 0, 2 }));
		ExecuteException e = assertThrows(ExecuteException.class,
				() -> OsUtils.execCommand("sleep", workDir, "30", 500, new Integer[] { 0 }));
		assertTrue(e.getMessage().contains("Timeout"), e.getMessage());
	}

	@Test
	void executeCmdMergesStdoutAndStderr() throws Exception {
		// The script's stderr line comes after its stdout line in the same captured text, and its
		// exit 4 is reported as the exit code.
		OsUtils.ExecuteCmdResponse response = OsUtils.executeCmd("sh", "-c", "echo out; echo err >&2; exit 4");
		assertEquals(4, response.getExitCode());
		assertEquals(Arrays.asList("out", "err"), Arrays.asList(response.getStdOut().split(System.lineSeparator())));
		// more output than a pipe holds must not block the command
		OsUtils.ExecuteCmdResponse big = assertTimeoutPreemptively(Duration.ofSeconds(10),
				() -> OsUtils.executeCmd("sh", "-c", "head -c 200000 /dev/zero | tr '\\0' a"));
		assertEquals(200000, big.getStdOut().length());
	}

	@Test
	void execCommandLinuxRunsThroughShell() throws Exception {
		// The pipe only works through a shell: echo abc passed through tr a z gives zbc.
		assertEquals("zbc\n", OsUtils.execCommandLinux("echo abc | tr a z", false));
		// With the flag true, exit 3 is tolerated and the output printed before it is returned.
		assertEquals("x\n", OsUtils.execCommandLinux("echo x; exit 3", true));
	}

	/** the fake uname in src/test/resources/fakebin, first on the PATH through surefire, prints a Synology kernel line */
	@Test
	void detectLocalHostTypeFindsSynology() {
		assertEquals(LOCAL_HOST_TYPE.SYNOLOGY_NAS, OsUtils.detectLocalHostType());
		assertTrue(OsUtils.isSynology());
		assertFalse(OsUtils.isNetGear());
		// Every constant outside these four must count as a NAS, so any newly added constant is
		// expected to be a NAS unless it is listed here.
		EnumSet<LOCAL_HOST_TYPE> notNas = EnumSet.of(LOCAL_HOST_TYPE.UBUNTU, LOCAL_HOST_TYPE.GENERIC_LINUX,
				LOCAL_HOST_TYPE.WINDOWS, LOCAL_HOST_TYPE.UNKNOWN);
		for (LOCAL_HOST_TYPE type : LOCAL_HOST_TYPE.values()) {
			assertEquals(!notNas.contains(type), LOCAL_HOST_TYPE.isNas(type), type.name());
		}
	}

	@Test
	void getWindowsDriveTypeIsUnknownOffWindows() {
		assertEquals(OsUtils.WINDOWS_DRIVE_TYPE.UNKNOWN, OsUtils.getWindowsDriveType(new File("/")));
	}
}
