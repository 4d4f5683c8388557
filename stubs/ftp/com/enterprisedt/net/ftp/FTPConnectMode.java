/*
 * Stand-in for edtFTPj 2's FTPConnectMode (edtFTPj 2 is not served), beside the FTPClient
 * stand-in that hands the FTP work on to commons-net.
 */
package com.enterprisedt.net.ftp;

public enum FTPConnectMode {
	/** passive data connections: the client connects to the port the server opens */
	PASV
}
