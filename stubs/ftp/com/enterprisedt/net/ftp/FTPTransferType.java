/*
 * Stand-in for edtFTPj 2's FTPTransferType (edtFTPj 2 is not served), beside the FTPClient
 * stand-in that hands the FTP work on to commons-net.
 */
package com.enterprisedt.net.ftp;

public enum FTPTransferType {
	/** files go byte for byte (TYPE I) */
	BINARY
}
