/*
 * Stand-in for edtFTPj 2's FTPException (edtFTPj 2 is not served), beside the FTPClient stand-in
 * that hands the FTP work on to commons-net: thrown when the server answers a command with a
 * failure reply.
 */
package com.enterprisedt.net.ftp;

public class FTPException extends Exception {

	public FTPException(String reply) {
		super(reply);
	}
}
