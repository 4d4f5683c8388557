/*
 * Stand-in for edtFTPj 2's FTPClient (edtFTPj 2 is not served; 1.5.3 lacks quitImmediately and a
 * put that returns the stored name). It has only the members FClient calls and hands the FTP work
 * on to commons-net's FTPClient. A socket failure throws IOException, a failure reply
 * FTPException.
 */
package com.enterprisedt.net.ftp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;

public class FTPClient {

	private final org.apache.commons.net.ftp.FTPClient client = new org.apache.commons.net.ftp.FTPClient();

	private String remoteHost;

	private int remotePort = 21;

	public void setRemoteHost(String remoteHost) {
		this.remoteHost = remoteHost;
	}

	public void setRemotePort(int remotePort) {
		this.remotePort = remotePort;
	}

	public void setControlEncoding(String encoding) {
		client.setControlEncoding(encoding);
	}

	public void setMessageListener(FTPMessageCollector listener) {
		client.addProtocolCommandListener(listener);
	}

	/** Before connect: the connect timeout; after: the read timeout. */
	public void setTimeout(int millis) throws IOException {
		if (client.isConnected()) {
			client.setSoTimeout(millis);
			client.setDataTimeout(Duration.ofMillis(millis));
		} else {
			client.setConnectTimeout(millis);
		}
	}

	public void connect() throws IOException, FTPException {
		client.connect(remoteHost, remotePort);
		if (client.getReplyCode() / 100 != 2) {
			String reply = client.getReplyString();
			client.disconnect();
			throw new FTPException(reply);
		}
	}

	public void login(String user, String password) throws IOException, FTPException {
		check(client.login(user, password));
	}

	public void setConnectMode(FTPConnectMode mode) {
		client.enterLocalPassiveMode();
	}

	public void setType(FTPTransferType type) throws IOException, FTPException {
		check(client.setFileType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE));
	}

	/** Stores the local file under remoteFile and returns the name it was stored under. */
	public String put(String localPath, String remoteFile) throws IOException, FTPException {
		try (InputStream in = new FileInputStream(localPath)) {
			check(client.storeFile(remoteFile, in));
		}
		return remoteFile;
	}

	public void rename(String from, String to) throws IOException, FTPException {
		check(client.rename(from, to));
	}

	public void get(String localPath, String remoteFile) throws IOException, FTPException {
		boolean stored;
		try (OutputStream out = new FileOutputStream(localPath)) {
			stored = client.retrieveFile(remoteFile, out);
		}
		if (!stored) {
			new File(localPath).delete();
		}
		check(stored);
	}

	public void chdir(String dir) throws IOException, FTPException {
		check(client.changeWorkingDirectory(dir));
	}

	public String pwd() throws IOException, FTPException {
		String dir = client.printWorkingDirectory();
		check(dir != null);
		return dir;
	}

	/** The names in the folder; an empty array when it has none. */
	public String[] dir(String dirname) throws IOException {
		String[] names = client.listNames(dirname);
		return names == null ? new String[0] : names;
	}

	public void mkdir(String dir) throws IOException, FTPException {
		check(client.makeDirectory(dir));
	}

	/** Drops the connection without sending QUIT. */
	public void quitImmediately() throws IOException {
		client.disconnect();
	}

	private void check(boolean ok) throws FTPException {
		if (!ok) {
			throw new FTPException(client.getReplyString());
		}
	}
}
