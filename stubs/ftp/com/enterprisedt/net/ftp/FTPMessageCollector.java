/*
 * Stand-in for edtFTPj 2's FTPMessageCollector (edtFTPj 2 is not served), beside the FTPClient
 * stand-in that hands the FTP work on to commons-net: collects the commands and replies of the
 * client it is registered with.
 */
package com.enterprisedt.net.ftp;

import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;

public class FTPMessageCollector implements ProtocolCommandListener {

	private final StringBuffer log = new StringBuffer();

	@Override
	public void protocolCommandSent(ProtocolCommandEvent event) {
		log.append(event.getMessage());
	}

	@Override
	public void protocolReplyReceived(ProtocolCommandEvent event) {
		log.append(event.getMessage());
	}
}
