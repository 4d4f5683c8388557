/*
 * Console driver for FClient2. It prompts for the server address, port, direction, both file paths
 * and an optional password, fills a TransferParameter, runs the upload or download, and prints the
 * result with the elapsed milliseconds. Any input failure, such as a non-numeric port or end of
 * input, prints "input error!" and exits.
 */
package com.symetor.jfclient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * client trans file used.
 * 
 */

public class TestTrans {

	/**
	 * @param args
	 */
	public static void main(String[] args) {

		BufferedReader in = null;

		TransferParameter para = new TransferParameter();
		String type = null;

		try {

			in = new BufferedReader(new InputStreamReader(System.in));
			System.out.println("remote ip:");
			para.setRemoteIP(in.readLine().trim());

			System.out.println("remote port(default 9020):");
			String portStr = in.readLine().trim();
			// A blank port is stored as 0, which checkPara replaces with the default port.
			para
					.setRemotePort("".equals(portStr) ? 0 : Integer
							.valueOf(portStr).intValue());			

			System.out.println("task type('U' upload,'D' download):");
			type = in.readLine().trim();
			type = type != null && !"".equals(type) ? type.trim() : null;

			if(type == null || (!"U".equalsIgnoreCase(type) && !"D".equalsIgnoreCase(type))) {
				System.out.println("task type must be U or D!");
				System.out.println("please try again!");
				System.exit(0);
			}

			System.out.println("local file full path:");
			para.setLocalFileFullPath(in.readLine().trim());

			System.out.println("remote file full path:");
			para.setRemoteFileFullPath(in.readLine().trim());
			
			System.out.println("check password(Y or N? default N):");
			String passwordVerifyStr=in.readLine().trim();

			
			// Any answer other than Y leaves the password unset; a blank password after Y ends the
			// program.
			if("Y".equalsIgnoreCase(passwordVerifyStr)){
				System.out.println("password(default fsvpass):");
				String pwd=in.readLine().trim();
				if(!"".equals(pwd)) {
					para.setPassword(true,pwd);
				}
				else{
					System.out.println("password is null or empty!");
					System.exit(0);
				}
			}

		} catch (Exception ex) {
			System.out.println("input error!");
			System.exit(0);
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {

				e.printStackTrace();
			}
		}

		// The timing covers connecting, the transfer and the reply.
		long startTime = System.currentTimeMillis();

		if ("U".equalsIgnoreCase(type)) {
			int res = 0;
			try {
				res = FClient2.upload(para);
			} catch (Exception ex) {
				res = -1;
				para.setReturnMessage(String.valueOf(ex));
			}

			// Only 0 is printed as success; an exception thrown by FClient2 is shown as code -1,
			// with the exception text as the message.
			if (res == 0)
				System.out.println("upload successful!");
			else {
				System.out.println("error code:" + res);
				System.out.println("return message:" + para.getReturnMessage());
			}
		} else if ("D".equalsIgnoreCase(type)) {
			int res = 0;
			try {
				res = FClient2.download(para);
			} catch (Exception ex) {
				res = -1;
				para.setReturnMessage(String.valueOf(ex));
			}

			if (res == 0)
				System.out.println("download successful!");
			else {
				System.out.println("error code:" + res);
				System.out.println("return message:" + para.getReturnMessage());
			}
		}

		System.out.println("cost time:" + (System.currentTimeMillis() - startTime));
	}

}
