package com.symetor.jfclient;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.symetor.jfcommon.ErrorNum;
import fserver.FServerStub;
import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** FClient2's error paths: each gives its code and its message key. */
class FClient2ErrorTest {

	@TempDir
	File dir;

	private TransferParameter para(int port, String local, String remote) {
		TransferParameter para = new TransferParameter();
		para.setRemoteIP("127.0.0.1");
		para.setRemotePort(port);
		para.setLocalFileFullPath(new File(dir, local).getPath());
		para.setRemoteFileFullPath(remote);
		return para;
	}

	@Test
	void serverErrorsComeBackWithTheirKeys() throws Exception {
		Files.write(new File(dir, "a.txt").toPath(), "abc".getBytes());
		try (FServerStub server = new FServerStub(0, new File(dir, "root"), "secret")) {
			TransferParameter para = para(server.getPort(), "a.txt", "/a.txt");
			// The stub compares the digest of "wrong" with that of "secret", fails it and answers
			// -2011.
			para.setPassword(true, "wrong");
			assertEquals(ErrorNum.SERVER_PASSWORD_CHECKFAILED, FClient2.upload(para));
			assertEquals("SERVER_PASSWORD_CHECKFAILED", para.getReturnMessage());

			para = para(server.getPort(), "b.txt", "/missing.txt");
			// The stub answers -2001 for a path that is not a file under root.
			assertEquals(ErrorNum.SERVER_FILE_NOT_EXISTS, FClient2.download(para));
			assertEquals("SERVER_FILE_NOT_EXISTS", para.getReturnMessage());
		}
	}

	@Test
	void clientErrorsComeBackWithTheirKeys() throws Exception {
		int port;
		// A port just released, so the download finds nothing listening.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		TransferParameter para = para(port, "b.txt", "/b.txt");
		assertEquals(ErrorNum.COMMON_CONNECTION_REFUSED, FClient2.download(para));
		assertEquals("COMMON_CONNECTION_REFUSED", para.getReturnMessage());

		para = para(port, "missing.txt", "/b.txt");
		// This uses the same closed port, yet the local-file code is expected, so the missing
		// local file must be found before any connection is tried.
		assertEquals(ErrorNum.LOCAL_FILE_NOT_EXISTS, FClient2.upload(para));
		assertEquals("LOCAL_FILE_NOT_EXISTS", para.getReturnMessage());
	}

	@Test
	void everyErrorNumMapsToItsOwnKey() throws Exception {
		// getInt(null) reads each public static field. Since each code must map back to its own
		// field name, two fields sharing a code would fail.
		for (Field field : ErrorNum.class.getFields()) {
			int code = field.getInt(null);
			if (code != 0 && code != ErrorNum.NEW_FSERVER_NOT_READY)
				assertEquals(field.getName(), FClient2.msgOfServerErrorNum(code));
		}
	}
}
