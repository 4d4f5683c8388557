/*
 * Opens a timed TCP connection to a transfer server and builds the fixed 300-byte header that goes
 * before the file data in a request. The connect and read timeouts come from the system properties
 * fclient2.connect_timeout and fclient2.so_timeout, in milliseconds.
 */
package com.symetor.jfcommon;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

public class Tools {
	private static final String userPwd = "<default-password>";

	private static final String strConTimeOut = System.getProperty(
			"fclient2.connect_timeout", "2000");// 连接超时

	private static final String strSoTimeOut = System.getProperty(
			"fclient2.so_timeout", "30000");// 读取数据超时
	// 连接超时时最多尝试三次，其他异常直接返回null
	public static Socket getSocket(String ip, int port) {
		Socket socket = null;

		// If connect throws SocketTimeoutException, the socket is closed and the connect is tried
		// again, up to three attempts in all. Any other exception closes the socket and breaks out
		// of the loop, so in both failure cases the method returns null.
		for (int i = 0; i < 3; i++) {
			try {
				SocketAddress sa = new InetSocketAddress(ip, port);

				socket = new Socket();

				// If the property holds non-numeric text, parseInt fails and this default of 2000
				// ms is used.
				int conTimeOut = 2000;
				try {
					conTimeOut = Integer.parseInt(strConTimeOut);
				} catch (Exception ntpe) {
				}
				socket.connect(sa, conTimeOut);// 连接超时,单位为毫秒

				int soTimeOut = 30000;
				try {
					soTimeOut = Integer.parseInt(strSoTimeOut);
				} catch (Exception ntpe) {
				}
				socket.setSoTimeout(soTimeOut);// 读取数据超时,单位为毫秒

				return socket;
			} catch (SocketTimeoutException ste) {
				try {
					if (socket != null)
						socket.close();
				} catch (Exception ioe) {
				}
				socket = null;
			} catch (Exception ioe) {
				try {
					if (socket != null)
						socket.close();
				} catch (IOException ioet1) {
				}
				socket = null;
				break;
			}
		}

		return null;
	}

	public static byte[] getHeader(boolean passwordVerify, String pwd,
			String descFileFullPath, String type, long fileSize) {
		// Bytes 0 to 9 hold the total length as decimal text, and byte 10 holds the 0x40
		// separator. Bytes 11 to 42 hold the password field, byte 43 holds the first byte of type,
		// and the path starts at byte 44. Unused bytes stay zero. For a fileSize of 1000, the
		// length field reads "1300" followed by six zero bytes.
		byte[] header = new byte[300];
		Arrays.fill(header, (byte) 0);
		// total length (header + file)
		long totalLen = header.length + fileSize;
		byte[] totalLenBytes = String.valueOf(totalLen).getBytes();
		System.arraycopy(totalLenBytes, 0, header, 0, totalLenBytes.length);
		// seperator 0x40
		header[0 + 10] = (byte) 0x40;
		// user password encrypted
		if (passwordVerify) {
			String passwd;
			if (pwd != null && !"".equals(pwd.trim())) {
			  	passwd = pwd.trim();
			} else {
			   	// A null or blank pwd falls back to the class's built-in password.
			   	passwd = userPwd;
			}
			String encPwd = PwdJCe.encPassWord(passwd);
			byte[] pwdBytes = encPwd.getBytes();
			System.arraycopy(pwdBytes, 0, header, 0 + 10 + 1, pwdBytes.length);
		}
		// type
		System.arraycopy(type.getBytes(), 0, header, 0 + 10 + 1 + 32, 1);
		// desc dir or dir file full path
		if (descFileFullPath != null
				&& !"".equals(descFileFullPath.trim())) {
			byte[] pathBytes = descFileFullPath.trim().getBytes();
			System.arraycopy(pathBytes, 0, header, 0 + 10 + 1 + 32 + 1,
					pathBytes.length);
		}

		return header;
	}
}
