/*
 * Uploads or downloads one file over a socket. Each transfer sends the first 300 bytes of a header
 * from Tools.getHeader and expects a 20-byte reply header. upload and download follow the same
 * order: checkPara validates and normalises the TransferParameter, Tools.getSocket connects, the
 * request is written, and getResponse reads the reply. For a successful download, getResponse
 * hands the rest of the stream to getDownloadResponse, which writes it to a temp file and renames
 * that file into place. Results come back as ErrorNum codes, with the matching name stored in the
 * parameter through setReturnMessage.
 */
package com.symetor.jfclient;

import com.symetor.jfcommon.ErrorNum;
import com.symetor.jfcommon.Tools;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;

/**
 * File transfer client.
 * 
 */
public class FClient2 {

	/**
	 * 64 KiB. It caps the upload chunk together with the 300 header bytes and sizes the response
	 * input buffer.
	 */
	private static final int LOCAL_CACHED_BUFFER = 1024 * 64;

	private static final String TASK_TYPE_UPLOAD = "U";

	private static final String TASK_TYPE_DOWNLOAD = "D";

	private static final int DEFAULT_SERVER_PORT = 9020;

	/**
	 * 上传文件
	 * 
	 * @param para
	 * @return
	 */
	public static int upload(TransferParameter para) throws Exception {

		// step 1 check parameter
		int res = checkPara(para, TASK_TYPE_UPLOAD);

		if (res != 0)
			return res;

		// step 2 connect
		File localFile = new File(para.getLocalFileFullPath().trim());
		// fileSize is read once, before connecting; it is announced in the header, and the send
		// loop must deliver exactly this many bytes.
		long fileSize = localFile.length();

		Socket socket = Tools.getSocket(para.getRemoteIP(),
				para.getRemotePort());

		// A missing, closed or unconnected socket is closed if present and reported as
		// COMMON_CONNECTION_REFUSED before anything is sent.
		if (socket == null || socket.isClosed() || !socket.isConnected()) {
			if (socket != null)
				try {
					socket.close();
				} catch (Exception ex) {
				}
			para.setReturnMessage("COMMON_CONNECTION_REFUSED");
			return ErrorNum.COMMON_CONNECTION_REFUSED;
		}

		// step 3 send head and file
		FileChannel fc = null;
		BufferedOutputStream bos = null;

		try {

			byte[] cachedBuffer = null;
			// The chunk size lets the header plus the first chunk fit in the output buffer. A 1
			// MiB file gets 65,236-byte chunks and a 65,536-byte buffer. A 1,000-byte file gets a
			// 1,000-byte chunk and a 1,300-byte buffer.
			int cachedBufferSize = fileSize > LOCAL_CACHED_BUFFER ? LOCAL_CACHED_BUFFER - 300
					: (int) fileSize;

			byte[] header = Tools.getHeader(para.getPasswordVerify(),
					para.getPassword(), para.getRemoteFileFullPath(),
					TASK_TYPE_UPLOAD, fileSize);
			bos = new BufferedOutputStream(socket.getOutputStream(),
					cachedBufferSize + 300);

			if (fileSize == 0) { // 若上传的是空白文件，则只发送头，不发送文件内容

				bos.write(header, 0, 300);
				bos.flush();

			} else {
				cachedBuffer = new byte[cachedBufferSize];
				fc = (new FileInputStream(localFile)).getChannel();
				ByteBuffer bb = ByteBuffer.wrap(cachedBuffer);

				int readedLen = -1;
				long cumReadedLen = 0;
				boolean headerSended = false;
				byte[] bufferSend = null;
				int bufferSendLen = 0;

				while ((readedLen = fc.read(bb)) > 0) {

					cumReadedLen = cumReadedLen + readedLen;

					// The header goes out in the same write as the first chunk, copied into a
					// fresh array of readedLen + 300 bytes; later chunks are written straight from
					// cachedBuffer.
					if (!headerSended) {

						headerSended = true;

						bufferSendLen = readedLen + 300;
						bufferSend = new byte[bufferSendLen];
						System.arraycopy(header, 0, bufferSend, 0, 300);
						System.arraycopy(cachedBuffer, 0, bufferSend, 300,
								readedLen);

					} else {

						bufferSendLen = readedLen;
						bufferSend = cachedBuffer;

					}

					bos.write(bufferSend, 0, bufferSendLen);
					// flip sets the position back to 0 and the limit to the bytes just read, so
					// the next read refills cachedBuffer from index 0.
					bb.flip();
				}

				// If the bytes read differ from the size announced in the header, the result is
				// LOCAL_FILE_READ and the socket is closed without waiting for a reply.
				if (cumReadedLen != fileSize) {
					socket.close();
					para.setReturnMessage("LOCAL_FILE_READ");
					return ErrorNum.LOCAL_FILE_READ;
				}

				bos.flush();
			}

		} catch (Exception ex) {
			try {
				if (bos != null)
					bos.close();
			} catch (Exception ex1) {
			}
			try {
				if (socket != null)
					socket.close();
			} catch (Exception ex1) {
			}

			// Any exception while sending, including local read errors, is reported as
			// INVALID_PWD_OR_REMOTEDIR.
			para.setReturnMessage("INVALID_PWD_OR_REMOTEDIR");
			return ErrorNum.INVALID_PWD_OR_REMOTEDIR;

		} finally {
			try {
				if (fc != null)
					fc.close();
			} catch (Exception ex) {
			}
		}

		// step 4 Is the file uploaded?
		try {
			// The socket was left open after sending so that the reply can be read; both streams
			// are closed afterwards, whatever getResponse returns.
			res = getResponse(para, socket, TASK_TYPE_UPLOAD);

		} finally {

			try {
				if (bos != null)
					bos.close();
			} catch (Exception ex) {
			}
			try {
				if (socket != null)
					socket.close();
			} catch (Exception ex) {
			}
		}

		return res;
	}

	/**
	 * 下载文件
	 * 
	 * @param para
	 * @return
	 */
	public static int download(TransferParameter para) throws Exception {

		// step 1 check parameter
		int res = checkPara(para, TASK_TYPE_DOWNLOAD);

		if (res != 0)
			return res;

		// step 2 connect
		Socket socket = Tools.getSocket(para.getRemoteIP(),
				para.getRemotePort());

		if (socket == null || socket.isClosed() || !socket.isConnected()) {

			if (socket != null)
				try {
					socket.close();
				} catch (Exception ex) {
				}

			para.setReturnMessage("COMMON_CONNECTION_REFUSED");
			return ErrorNum.COMMON_CONNECTION_REFUSED;
		}

		// step 3 send head
		boolean sended = false;
		BufferedOutputStream bos = null;

		try {
			// A download request announces a size of 0.
			byte[] header = Tools.getHeader(para.getPasswordVerify(),
					para.getPassword(), para.getRemoteFileFullPath(),
					TASK_TYPE_DOWNLOAD, 0L);
			bos = new BufferedOutputStream(socket.getOutputStream());
			bos.write(header, 0, 300);
			bos.flush();
			// sended tells the finally block whether to keep the socket open for step 4; on any
			// failure before this point, both the stream and the socket are closed.
			sended = true;

		} catch (IOException ex) {
			// Only an IOException maps to COMMON_SENDING_REQUEST; other exceptions reach the
			// caller after the finally closes the socket.
			para.setReturnMessage("COMMON_SENDING_REQUEST");
			return ErrorNum.COMMON_SENDING_REQUEST;

		} finally {
			try {
				if (!sended && bos != null)
					bos.close();
			} catch (IOException ex) {
			}
			try {
				if (!sended && socket != null)
					socket.close();
			} catch (IOException ex) {
			}
		}

		// step 4 download
		try {
			res = getResponse(para, socket, TASK_TYPE_DOWNLOAD);

		} finally {
			try {
				if (bos != null)
					bos.close();
			} catch (IOException ex) {
			}
			try {
				if (socket != null)
					socket.close();
			} catch (IOException ex) {
			}
		}

		return res;
	}

	/**
	 * 检查参数的有效性
	 * 
	 * @param para
	 * @return
	 */
	protected static int checkPara(TransferParameter para, String type) {

		// step 1 check remote ip
		String ip = para.getRemoteIP();
		// Checks run in a fixed order and the first failure wins, with its code returned and its
		// name stored as the message; 0 means every check passed.
		if (ip == null || "".equals(ip.trim())) {
			para.setReturnMessage("INVALID_SERVERS");
			return ErrorNum.INVALID_SERVERS;
		}

		// step 2 check remote port
		int port = para.getRemotePort();
		// A port of 0 is replaced by DEFAULT_SERVER_PORT and written back into para, so the caller
		// sees 9020 afterwards; negative ports fail just below.
		if (port == 0) {
			port = DEFAULT_SERVER_PORT;
			para.setRemotePort(port);
		}

		if (port < 1) {
			para.setReturnMessage("INVALID_REMOTE_PORT");
			return ErrorNum.INVALID_REMOTE_PORT;
		}

		// step 3 check local file
		String localPath = para.getLocalFileFullPath();
		// The local path is limited to 255 characters, whereas the remote path below is limited to
		// 255 bytes.
		if (localPath == null || "".equals(localPath.trim())
				|| localPath.length() > 255) {
			para.setReturnMessage("INVALID_LOCAL_PATH");
			return ErrorNum.INVALID_LOCAL_PATH;
		}

		// step 4 check file permition for up or download
		if (TASK_TYPE_UPLOAD.equalsIgnoreCase(type)) {
			File localFile = new File(localPath);
			if (localFile == null || !localFile.exists()
					|| localFile.isDirectory()) {
				para.setReturnMessage("LOCAL_FILE_NOT_EXISTS");
				return ErrorNum.LOCAL_FILE_NOT_EXISTS;
			}

			if (!localFile.canRead()) {
				para.setReturnMessage("LOCAL_FILE_NOT_PERMITTION_READ");
				return ErrorNum.LOCAL_FILE_NOT_PERMITTION_READ;
			}
		}

		// step 5 check remote path
		String remotePath = para.getRemoteFileFullPath();
		// The path is measured in bytes, as it is written into the header.
		if (remotePath == null || "".equalsIgnoreCase(remotePath)
				|| remotePath.getBytes().length > 255) {
			para.setReturnMessage("INVALID_REMOTE_PATH");
			return ErrorNum.INVALID_REMOTE_PATH;
		}

		return 0;
	}

	/**
	 * 解析响应
	 * 
	 * @param para
	 * @return
	 */
	protected static int getResponse(TransferParameter para, Socket socket,
			String type) {

		int res = 0;
		BufferedInputStream bis = null;

		// The reply starts with 20 ASCII bytes: a 10-character length field, then a 10-character
		// status code, each trimmed before parsing. For example, "      1044         0" gives
		// length 1044 and code 0.
		byte[] respBuf = new byte[20];
		Arrays.fill(respBuf, (byte) 0);

		try {

			bis = new BufferedInputStream(socket.getInputStream(),
					LOCAL_CACHED_BUFFER);

			// A single read must return all 20 bytes; anything shorter is reported as
			// COMMON_RECEING_RESPONSE.
			int readedLen = bis.read(respBuf, 0, 20);

			if (readedLen < 20) {
				para.setReturnMessage("COMMON_RECEING_RESPONSE");
				return ErrorNum.COMMON_RECEING_RESPONSE;
			}

			// A non-numeric field throws NumberFormatException, which the catch below turns into
			// COMMON_RESPONSE.
			int respLenInHeader = Integer.parseInt((new String(respBuf, 0, 10))
					.trim());

			int respCodeInHeader = Integer.parseInt((new String(respBuf, 10, 10))
					.trim());

			// For uploads the reply ends the exchange. Code 0 becomes UPLOAD_SUCESS; any other
			// code is returned as is, with its name from msgOfServerErrorNum.
			if (TASK_TYPE_UPLOAD.equalsIgnoreCase(type)) {

				if (respCodeInHeader == 0) {
					para.setReturnMessage("UPLOAD_SUCESS");
					return ErrorNum.UPLOAD_SUCESS;
				} else {
					para.setReturnMessage(msgOfServerErrorNum(respCodeInHeader));
					return respCodeInHeader;
				}

			} else if (respCodeInHeader != 0
					|| TASK_TYPE_UPLOAD.equalsIgnoreCase(type)) {
				para.setReturnMessage(msgOfServerErrorNum(respCodeInHeader));
				return respCodeInHeader;

			} else if (respCodeInHeader == 0
					&& TASK_TYPE_DOWNLOAD.equalsIgnoreCase(type)) {

				// The body follows on the same buffered stream, so bis is passed on rather than
				// recreated; a new stream would miss body bytes that bis has already buffered.
				return getDownloadResponse(para, respLenInHeader, bis);
			}

		} catch (Exception ex) {
			para.setReturnMessage("COMMON_RESPONSE");
			return ErrorNum.COMMON_RESPONSE;

		} finally {

			// Closing bis closes the socket's input stream and with it the socket.
			try {
				if (bis != null)
					bis.close();
			} catch (Exception ex) {
			}
		}

		return res;

	}

	private static int getDownloadResponse(TransferParameter para,
			int respLenInHeader, BufferedInputStream bis) {

		String fileFullPath = para.getLocalFileFullPath();
		File file = new File(fileFullPath);
		// The parent is taken from the absolute path, so a bare file name resolves to the working
		// directory rather than a null parent.
		File pFile = file.getAbsoluteFile().getParentFile();

		if (!pFile.exists() && !pFile.mkdirs()) {
			para.setReturnMessage("LOCAL_PATH_NOT_PERMITTION_CREATEDIR");
			return ErrorNum.LOCAL_PATH_NOT_PERMITTION_CREATEDIR;
		}

		if (!pFile.canWrite()) {
			para.setReturnMessage("LOCAL_DIR_NOT_PERMITTION_WRITE");
			return ErrorNum.LOCAL_DIR_NOT_PERMITTION_WRITE;
		}

		File tmpFile = null;
		try {
			// The temp file is created in the target's own directory, so the final renameTo stays
			// within that directory.
			tmpFile = File.createTempFile("fdsyn", "_tmp", pFile);
		} catch (IOException ex) {
			para.setReturnMessage("LOCAL_TEMP_FILE_CREATE");
			return ErrorNum.LOCAL_TEMP_FILE_CREATE;
		}

		if (tmpFile == null || !tmpFile.exists()) {
			para.setReturnMessage("LOCAL_TEMP_FILE_CREATE");
			return ErrorNum.LOCAL_TEMP_FILE_CREATE;
		}

		FileChannel fc = null;
		try {
			fc = (new FileOutputStream(tmpFile)).getChannel();

			// the 20-byte response header counts towards the announced length
			long cumReadedLen = 20;
			int readedLen = -1;

			byte[] cachedBuf = new byte[1024];

			while ((readedLen = bis.read(cachedBuf)) > 0) {
				cumReadedLen = cumReadedLen + readedLen;
				fc.write(ByteBuffer.wrap(cachedBuf, 0, readedLen));

				// The loop stops once the announced total is reached. For example, a length of
				// 1044 means 1024 body bytes, and the first full 1024-byte read brings the count
				// to 1044 and ends the loop.
				if (cumReadedLen >= respLenInHeader)
					break;
			}

			// The channel is closed before the length check and the rename; the finally closes it
			// again.
			fc.close();

			// The count must match exactly; a stream that ends early, or a last read that passes
			// the length, leads to deleting the temp file.
			if (respLenInHeader != cumReadedLen) {

				if (tmpFile != null)
					tmpFile.delete();

				para.setReturnMessage("COMMON_RECEING_RESPONSE");
				return ErrorNum.COMMON_RECEING_RESPONSE;
			}

			// Any existing target is deleted first so that renameTo can put the downloaded file in
			// its place.
			if (file.exists())
				file.delete();

			if (!tmpFile.renameTo(file)) {

				if (tmpFile != null)
					tmpFile.delete();

				para.setReturnMessage("LOCAL_FILE_RENAME");
				return ErrorNum.LOCAL_FILE_RENAME;
			}

			para.setReturnMessage("DOWNLOAD_SUCESS");
			return ErrorNum.DOWNLOAD_SUCESS;

		} catch (Exception ex) {

			if (tmpFile != null)
				tmpFile.delete();

			para.setReturnMessage("LOCAL_FILE_WRITTEN");
			return ErrorNum.LOCAL_FILE_WRITTEN;

		} finally {

			try {
				if (fc != null)
					fc.close();
			} catch (Exception ex) {
			}

		}

	}

	/**
	 * Maps a code to the name of its ErrorNum constant; a code matching no case comes back as its
	 * decimal digits, for example 12345 gives "12345".
	 */
	public static String msgOfServerErrorNum(int errNum) {

		switch (errNum) {

		// 服务端错误提示信息
		case ErrorNum.SERVER_FILE_NOT_EXISTS:
			return "SERVER_FILE_NOT_EXISTS";
		case ErrorNum.SERVER_FILE_WRITE:
			return "SERVER_FILE_WRITE";
		case ErrorNum.SERVER_FILE_NOT_PERMITTION_WRITE:
			return "SERVER_FILE_NOT_PERMITTION_WRITE";
		case ErrorNum.SERVER_FILE_READ:
			return "SERVER_FILE_READ";
		case ErrorNum.SERVER_FILE_NOT_PERMITTION_READ:
			return "SERVER_FILE_NOT_PERMITTION_READ";
		case ErrorNum.SERVER_CREATE_DIR:
			return "SERVER_CREATE_DIR";
		case ErrorNum.SERVER_CREATE_FILE:
			return "SERVER_CREATE_FILE";
		case ErrorNum.SERVER_FILE_RENAME:
			return "SERVER_FILE_RENAME";
		case ErrorNum.SERVER_FILE_CLOSE:
			return "SERVER_FILE_CLOSE";
		case ErrorNum.SERVER_DELETE_EXISTING_FILE:
			return "SERVER_DELETE_EXISTING_FILE";
		case ErrorNum.SERVER_PASSWORD_CHECKFAILED:
			return "SERVER_PASSWORD_CHECKFAILED";
		case ErrorNum.INVALID_REQUEST:
			return "INVALID_REQUEST";

			// 客户端错误提示信息
		case ErrorNum.INVALID_REMOTE_PORT:
			return "INVALID_REMOTE_PORT";
		case ErrorNum.LOCAL_TEMP_FILE_CREATE:
			return "LOCAL_TEMP_FILE_CREATE";
		case ErrorNum.LOCAL_FILE_RENAME:
			return "LOCAL_FILE_RENAME";
		case ErrorNum.INVALID_PARA_DIRECTIORN:
			return "INVALID_PARA_DIRECTIORN";
		case ErrorNum.LOCAL_IO_CLOSE:
			return "LOCAL_IO_CLOSE";
		case ErrorNum.LOCAL_PATH_NOT_PERMITTION_CREATEDIR:
			return "LOCAL_PATH_NOT_PERMITTION_CREATEDIR";
		case ErrorNum.INVALID_REMOTE_DIRECTORY:
			return "INVALID_REMOTE_DIRECTORY";
		case ErrorNum.INVALID_LOCAL_DIRECTORY:
			return "INVALID_LOCAL_DIRECTORY";
		case ErrorNum.LOCAL_DIR_NOT_PERMITTION_WRITE:
			return "LOCAL_DIR_NOT_PERMITTION_WRITE";
		case ErrorNum.INVALID_SERVERS:
			return "INVALID_SERVERS";
		case ErrorNum.LOCAL_FILE_NOT_PERMITTION_READ:
			return "LOCAL_FILE_NOT_PERMITTION_READ";
		case ErrorNum.LOCAL_FILE_WRITTEN:
			return "LOCAL_FILE_WRITTEN";
		case ErrorNum.INVALID_REMOTE_PATH:
			return "INVALID_REMOTE_PATH";
		case ErrorNum.INVALID_LOCAL_PATH:
			return "INVALID_LOCAL_PATH";
		case ErrorNum.LOCAL_FILE_NOT_EXISTS:
			return "LOCAL_FILE_NOT_EXISTS";
		case ErrorNum.LOCAL_FILE_NOT_PERMITTION_CREATEFILE:
			return "LOCAL_FILE_NOT_PERMITTION_CREATEFILE";
		case ErrorNum.LOCAL_DELETE_FILE:
			return "LOCAL_DELETE_FILE";
		case ErrorNum.LOCAL_FILE_CLOSE:
			return "LOCAL_FILE_CLOSE";
		case ErrorNum.LOCAL_FILE_READ:
			return "LOCAL_FILE_READ";
		case ErrorNum.COMMON_SENDING_DATA:
			return "COMMON_SENDING_DATA";
		case ErrorNum.COMMON_LOGIN_FAILED:
			return "COMMON_LOGIN_FAILED";
		case ErrorNum.COMMON_RECEING_RESPONSE:
			return "COMMON_RECEING_RESPONSE";
		case ErrorNum.COMMON_SENDING_REQUEST:
			return "COMMON_SENDING_REQUEST";
		case ErrorNum.COMMON_RESPONSE:
			return "COMMON_RESPONSE";
		case ErrorNum.COMPRESS_FILE:
			return "COMPRESS_FILE";
		case ErrorNum.COMMON_CONNECTION_REFUSED:
			return "COMMON_CONNECTION_REFUSED";
		case ErrorNum.INVALID_PWD_OR_REMOTEDIR:
			return "INVALID_PWD_OR_REMOTEDIR";
		}
		return errNum + "";
	}
}
