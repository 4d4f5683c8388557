/*
 * Stand-in for the file server that FClient2 and TestTrans talk to (default port 9020), which is
 * not part of this project. Worked out from the client's code: it reads the 300-byte header that
 * Tools.getHeader lays out, stores an upload ('U') or sends a file back ('D') under its root
 * folder, answers with the 20-byte reply and closes the connection after each request.
 *
 * Start: java -cp target/classes:target/test-classes fserver.FServerStub PORT ROOT PASSWORD
 */
package fserver;

import com.symetor.jfcommon.PwdJCe;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FServerStub implements AutoCloseable {

	private final ServerSocket serverSocket;

	private final File root;

	private final String password;

	/** Listens on port (0 picks a free one) of this machine and serves files under root. */
	public FServerStub(int port, File root, String password) throws IOException {
		this.serverSocket = new ServerSocket(port);
		this.root = root;
		this.password = password;
		Thread acceptor = new Thread(this::acceptLoop, "fserver-stub");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 3) {
			System.out.println("usage: FServerStub PORT ROOT PASSWORD");
			return;
		}
		FServerStub server = new FServerStub(Integer.parseInt(args[0]), new File(args[1]), args[2]);
		System.out.println("file server stand-in on port " + server.getPort() + ", root "
				+ server.root.getAbsolutePath());
		Thread.currentThread().join();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	@Override
	public void close() throws IOException {
		serverSocket.close();
	}

	private void acceptLoop() {
		while (!serverSocket.isClosed()) {
			try (Socket socket = serverSocket.accept()) {
				serve(socket);
				socket.shutdownOutput();
			} catch (IOException ex) {
				// a broken connection ends that request only
			}
		}
	}

	private void serve(Socket socket) throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		OutputStream out = socket.getOutputStream();
		byte[] header = new byte[300];
		in.readFully(header);

		long totalLen;
		try {
			totalLen = Long.parseLong(text(header, 0, 10));
		} catch (NumberFormatException ex) {
			totalLen = -1;
		}
		char type = (char) header[43];
		String path = text(header, 44, 256);
		if (header[10] != '@' || totalLen < 300 || (type != 'U' && type != 'D') || path.isEmpty()) {
			reply(out, 20, -2000);
			return;
		}

		String pwdField = text(header, 11, 32);
		if (!pwdField.isEmpty() && !pwdField.equals(PwdJCe.encPassWord(password))) {
			// the body is read first, so that closing does not reset the connection
			if (type == 'U')
				in.skipNBytes(totalLen - 300);
			reply(out, 20, -2011);
			return;
		}

		File target = new File(root, path);
		if (type == 'U')
			reply(out, 20, receive(in, totalLen - 300, target));
		else
			send(out, target);
	}

	/** Stores size bytes into a temp file beside target, then renames it over target. */
	private int receive(InputStream in, long size, File target) throws IOException {
		File dir = target.getParentFile();
		if (!dir.isDirectory() && !dir.mkdirs()) {
			in.skipNBytes(size);
			return -2006;
		}
		File tmp;
		try {
			tmp = File.createTempFile(target.getName(), ".part", dir);
		} catch (IOException ex) {
			in.skipNBytes(size);
			return -2002;
		}
		try (OutputStream fout = new FileOutputStream(tmp)) {
			byte[] buf = new byte[8192];
			long left = size;
			while (left > 0) {
				int n = in.read(buf, 0, (int) Math.min(buf.length, left));
				if (n < 0)
					throw new IOException("connection closed before the file was complete");
				fout.write(buf, 0, n);
				left -= n;
			}
		} catch (IOException ex) {
			tmp.delete();
			throw ex;
		}
		try {
			Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException ex) {
			tmp.delete();
			return -2008;
		}
		return 0;
	}

	private void send(OutputStream out, File file) throws IOException {
		if (!file.isFile()) {
			reply(out, 20, -2001);
			return;
		}
		if (!file.canRead()) {
			reply(out, 20, -2005);
			return;
		}
		reply(out, 20 + file.length(), 0);
		Files.copy(file.toPath(), out);
		out.flush();
	}

	/** One write: total length and code, each as decimal text padded to 10 characters. */
	private static void reply(OutputStream out, long totalLen, int code) throws IOException {
		out.write(String.format("%-10d%-10d", totalLen, code).getBytes(StandardCharsets.US_ASCII));
		out.flush();
	}

	/** The text of a zero-filled field, up to its first zero byte. */
	private static String text(byte[] header, int from, int len) {
		int end = from;
		while (end < from + len && header[end] != 0)
			end++;
		return new String(header, from, end - from, StandardCharsets.UTF_8).trim();
	}
}
