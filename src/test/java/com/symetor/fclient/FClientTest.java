package com.symetor.fclient;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.symetor.fclient.utils.GZipOutput;
import fserver.FServerStub;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FClientTest {

	@TempDir
	File dir;

	@Test
	void transferSendsAndReceivesOverFClient2() throws Exception {
		File root = new File(dir, "root");
		// Port 0 lets the system choose a port, and the stub stores under root, so /a/x.txt lands
		// at root/a/x.txt.
		try (FServerStub server = new FServerStub(0, root, "secret")) {
			// the FClient2 port is the FTP port less one
			String ftpPort = String.valueOf(server.getPort() + 1);
			assertEquals("0", FClient.transfer("127.0.0.1", ftpPort, "u", "secret", upMap(), "S"));
			assertEquals("hello x", read(new File(root, "a/x.txt")));
			assertEquals("hello y", read(new File(root, "b/c/y.txt")));

			assertEquals("0", FClient.transfer("127.0.0.1", ftpPort, "u", "secret", downMap(), "R"));
		}
		assertDownloaded();
	}

	@Test
	void transferFallsBackToFtpAndCreatesFolders() throws Exception {
		File home = new File(dir, "ftphome");
		// "data" ends with "a", yet /a must still be created
		new File(home, "data").mkdirs();
		// The port below stays free, so the FClient2 attempt is refused and the transfer goes over
		// FTP.
		int port = portWithNothingBelow();
		FtpServer ftp = startFtp(port, home, "ftpuser", "ftppass");
		try {
			String ftpPort = String.valueOf(port);
			assertEquals("0", FClient.transfer("127.0.0.1", ftpPort, "ftpuser", "ftppass", upMap(), "S"));
			assertEquals("hello x", read(new File(home, "a/x.txt")));
			assertEquals("hello y", read(new File(home, "b/c/y.txt")));

			assertEquals("0", FClient.transfer("127.0.0.1", ftpPort, "ftpuser", "ftppass", downMap(), "R"));

			// relative paths: the second file must not land under rel/rel
			Map<String, String> relative = new LinkedHashMap<String, String>();
			relative.put(new File(dir, "x.txt").getPath(), "rel/x.txt");
			relative.put(new File(dir, "y.txt").getPath(), "rel/y.txt");
			assertEquals("0", FClient.transfer("127.0.0.1", ftpPort, "ftpuser", "ftppass", relative, "S"));
			// LinkedHashMap keeps insertion order, so y.txt is the second upload, the one a
			// wrongly kept working folder would misplace.
			assertEquals("hello y", read(new File(home, "rel/y.txt")));
		} finally {
			ftp.stop();
		}
		assertDownloaded();
	}

	@Test
	void compressTransferUploadsOneTarGz() throws Exception {
		File root = new File(dir, "root");
		// Called for its side effect of writing x.txt and y.txt; the map it returns is not needed
		// here.
		upMap();
		List<String> files = Arrays.asList(new File(dir, "x.txt").getPath(), new File(dir, "y.txt").getPath());
		// The home folder comes from HOME, or from user.home when that variable is unset;
		// fclienttmp under it is the folder watched for leftover archives.
		String home = System.getenv("HOME") != null ? System.getenv("HOME") : System.getProperty("user.home");
		File tmp = new File(home, "fclienttmp");
		tmp.mkdirs();
		// an archive of the same name from another call must be left alone
		File other = new File(tmp, "pack.tar.gz");
		Files.write(other.toPath(), "other".getBytes());
		// The names present now must equal the names present after the call, so a temporary
		// archive left behind would add one.
		Set<String> before = new HashSet<String>(Arrays.asList(tmp.list()));
		try (FServerStub server = new FServerStub(0, root, "secret")) {
			String ftpPort = String.valueOf(server.getPort() + 1);
			// The remote "/arch/pack" is read back below as arch/pack.tar.gz, so compressTransfer
			// adds the suffix.
			assertEquals("0", FClient.compressTransfer("127.0.0.1", ftpPort, "u", "secret", files, "/arch/pack"));
			assertEquals("other", read(other));
			assertEquals(before, new HashSet<String>(Arrays.asList(tmp.list())));
		} finally {
			// Removed even when an assertion fails, as it lies in the real home folder, outside
			// @TempDir.
			other.delete();
		}

		File out = new File(dir, "unpacked");
		GZipOutput.unGzipFile(new File(root, "arch/pack.tar.gz").getPath(), out.getPath());
		assertEquals("hello x", read(new File(out, "x.txt")));
		assertEquals("hello y", read(new File(out, "y.txt")));
	}

	/**
	 * Writes "hello x" and "hello y" and maps each to an absolute remote path. The second path is
	 * two folders deep, so folder creation is exercised.
	 */
	private Map<String, String> upMap() throws IOException {
		Files.write(new File(dir, "x.txt").toPath(), "hello x".getBytes());
		Files.write(new File(dir, "y.txt").toPath(), "hello y".getBytes());
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put(new File(dir, "x.txt").getPath(), "/a/x.txt");
		map.put(new File(dir, "y.txt").getPath(), "/b/c/y.txt");
		return map;
	}

	/**
	 * The reverse of upMap, into down/, a folder the test never creates itself.
	 */
	private Map<String, String> downMap() {
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("/a/x.txt", new File(dir, "down/x.txt").getPath());
		map.put("/b/c/y.txt", new File(dir, "down/y.txt").getPath());
		return map;
	}

	private void assertDownloaded() throws IOException {
		assertArrayEquals("hello x".getBytes(), Files.readAllBytes(new File(dir, "down/x.txt").toPath()));
		assertArrayEquals("hello y".getBytes(), Files.readAllBytes(new File(dir, "down/y.txt").toPath()));
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()));
	}

	/** A free port whose port - 1, where FClient looks for the FClient2 server, is free too. */
	static int portWithNothingBelow() throws IOException {
		// Asks the system for a free port, releases it, then tries to bind port - 1. Success means
		// both ports were free, and the probe socket is closed before returning. When port - 1 is
		// taken, the IOException leads to another round.
		while (true) {
			int port;
			try (ServerSocket free = new ServerSocket(0)) {
				port = free.getLocalPort();
			}
			try (ServerSocket below = new ServerSocket(port - 1)) {
				return port;
			} catch (IOException taken) {
				// try another
			}
		}
	}

	/** A real FTP server on 127.0.0.1 with one user who may write in home. */
	static FtpServer startFtp(int port, File home, String user, String password) throws Exception {
		home.mkdirs();
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(port);
		factory.addListener("default", listener.createListener());
		// One user with WritePermission and the given folder, created by mkdirs above, as home.
		// The caller must stop the returned server.
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		BaseUser account = new BaseUser();
		account.setName(user);
		account.setPassword(password);
		account.setHomeDirectory(home.getPath());
		account.setAuthorities(Arrays.<Authority>asList(new WritePermission()));
		users.save(account);
		factory.setUserManager(users);
		FtpServer server = factory.createServer();
		server.start();
		return server;
	}
}
