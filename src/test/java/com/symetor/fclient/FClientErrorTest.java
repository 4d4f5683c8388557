package com.symetor.fclient;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fserver.FServerStub;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import org.apache.ftpserver.FtpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** FClient's error paths: each returns "code:message key". */
class FClientErrorTest {

	@TempDir
	File dir;

	/**
	 * Writes a one-byte local file and maps it to the given remote path, so each call fails only
	 * on what the test varies.
	 */
	private Map<String, String> map(String remote) throws Exception {
		File local = new File(dir, "x.txt");
		Files.write(local.toPath(), "x".getBytes());
		Map<String, String> map = new HashMap<String, String>();
		map.put(local.getPath(), remote);
		return map;
	}

	@Test
	void rejectsBadArgumentsBeforeConnecting() throws Exception {
		assertEquals("-1019:INVALID_PARA_DIRECTIORN", FClient.transfer("127.0.0.1", "9021", map("/x.txt"), "X"));
		assertEquals("-1005:LOCAL_FILE_NOT_EXISTS",
				FClient.transfer("127.0.0.1", "9021", new HashMap<String, String>(), "S"));
		assertEquals("-1015:INVALID_REMOTE_PORT", FClient.transfer("127.0.0.1", "abc", map("/x.txt"), "S"));
		// bare $HOME is the home folder, not a file
		assertEquals("-1005:LOCAL_FILE_NOT_EXISTS",
				FClient.compressTransfer("127.0.0.1", "9021", "u", "p", Arrays.asList("$HOME"), "/x.tar.gz"));
	}

	@Test
	void failsWhenNeitherServerAnswers() throws Exception {
		// Neither this port nor the one below it has a listener, so a valid remote path ends in a
		// refused connection.
		String port = String.valueOf(FClientTest.portWithNothingBelow());
		assertEquals("-1007:INVALID_REMOTE_PATH", FClient.transfer("127.0.0.1", port, map("$HOME/x.txt"), "S"));
		assertEquals("-1100:COMMON_CONNECTION_REFUSED", FClient.transfer("127.0.0.1", port, map("/x.txt"), "S"));
	}

	@Test
	void fileServerErrorIsFinal() throws Exception {
		try (FServerStub server = new FServerStub(0, new File(dir, "root"), "secret")) {
			String port = String.valueOf(server.getPort() + 1);
			assertEquals("-2011:SERVER_PASSWORD_CHECKFAILED",
					FClient.transfer("127.0.0.1", port, "u", "wrong", map("/x.txt"), "S"));
		}
	}

	@Test
	void wrongFtpPasswordFailsLogin() throws Exception {
		// Nothing listens one port below, so only the FTP server answers, and it refuses the
		// password.
		int port = FClientTest.portWithNothingBelow();
		FtpServer ftp = FClientTest.startFtp(port, new File(dir, "ftphome"), "ftpuser", "ftppass");
		try {
			assertEquals("-1107:COMMON_LOGIN_FAILED",
					FClient.transfer("127.0.0.1", String.valueOf(port), "ftpuser", "wrong", map("/x.txt"), "S"));
		} finally {
			ftp.stop();
		}
	}
}
