package com.symetor.jfclient;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fserver.FServerStub;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Random;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TestTransTest {

	@TempDir
	File dir;

	@Test
	void uploadsWithPasswordCheckThenDownloadsWithout() throws Exception {
		// 200,000 bytes are three full 65,536-byte chunks plus 3,392; Random(7) makes the data the
		// same on each run.
		byte[] data = new byte[200_000]; // several 64 KB chunks
		new Random(7).nextBytes(data);
		File local = new File(dir, "big.bin");
		Files.write(local.toPath(), data);
		File back = new File(dir, "back/big.bin");

		try (FServerStub server = new FServerStub(0, new File(dir, "root"), "secret")) {
			String port = String.valueOf(server.getPort());
			// The answers go in prompt order: server address, port, U or D, local path, remote
			// path, then Y followed by a password, or N.
			String out = run("127.0.0.1", port, "U", local.getPath(), "/in/big.bin", "Y", "secret");
			assertTrue(out.contains("upload successful!"), out);

			out = run("127.0.0.1", port, "D", back.getPath(), "/in/big.bin", "N");
			assertTrue(out.contains("download successful!"), out);

			// a bare file name lands in the working folder
			out = run("127.0.0.1", port, "D", "testtrans-bare.bin", "/in/big.bin", "N");
			assertTrue(out.contains("download successful!"), out);
			assertArrayEquals(data, Files.readAllBytes(new File("testtrans-bare.bin").toPath()));
		} finally {
			new File("testtrans-bare.bin").delete();
		}
		assertArrayEquals(data, Files.readAllBytes(back.toPath()));
	}

	@Test
	void uploadsEmptyFileAsHeaderAlone() throws Exception {
		File local = new File(dir, "empty.txt");
		local.createNewFile();
		File root = new File(dir, "root");

		try (FServerStub server = new FServerStub(0, root, "secret")) {
			String out = run("127.0.0.1", String.valueOf(server.getPort()), "U", local.getPath(),
					"/in/empty.txt", "N");
			assertTrue(out.contains("upload successful!"), out);
		}
		// An upload of zero bytes still yields an empty regular file at the remote path.
		assertEquals(0, new File(root, "in/empty.txt").length());
		assertTrue(new File(root, "in/empty.txt").isFile());
	}

	/** Runs TestTrans with the answers typed on System.in and returns what it printed. */
	private static String run(String... answers) {
		InputStream stdin = System.in;
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try {
			// Each answer ends with a newline, the last one too, so the final prompt also reads a
			// full line.
			System.setIn(new ByteArrayInputStream((String.join("\n", answers) + "\n").getBytes()));
			System.setOut(new PrintStream(printed, true));
			TestTrans.main(new String[0]);
		} finally {
			System.setIn(stdin);
			System.setOut(stdout);
		}
		return printed.toString();
	}
}
