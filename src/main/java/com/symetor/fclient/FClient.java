/*
 * Pushes local files to a remote server or pulls remote files to local paths, and returns a string
 * result where "0" means success and failures read "number:NAME". Each transfer first goes through
 * FClient2, and falls back to an FTPClient session only when that returns NEW_FSERVER_NOT_READY.
 * The compress variants pack the listed files into a .tar.gz under HOME/fclienttmp, send it
 * through the same map path, then delete the local archive. Default port, user and password live
 * in static fields shared by all calls and changed through the setters. FTP transfers write to a
 * temporary name and then rename it to the target.
 */
package com.symetor.fclient;

import com.symetor.fclient.utils.GZipOutput;
import com.symetor.jfclient.FClient2;
import com.symetor.jfclient.TransferParameter;
import com.symetor.jfcommon.ErrorNum;
import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPConnectMode;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPMessageCollector;
import com.enterprisedt.net.ftp.FTPTransferType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FClient {
	// 内网ftp端口和内网ftp用户名密码
	private static String port = "9021";
	private static String user = "fsvuser";
	private static String passwd = "CHANGE_ME";

	public static String getUser() {
		return user;
	}

	public static void setUser(String user) {
		FClient.user = user;
	}

	public static void setPasswd(String passwd) {
		FClient.passwd = passwd;
	}


	public static void setPort(String port) {
		FClient.port = port;
	}

	public static String getPort() {
		return FClient.port;
	}

	/*
	 * 压缩list到.tar.gz上传，使用默认端口和默认用户密码，返回值为错误码，"0"表示成功。
	 * 目的文件名不以.tar.gz结尾时自动补全后缀，不允许以$HOME开头。
	 */
	@Deprecated
	public static String compressTransfer(String destIP, List<String> fileList, String destCompressedFileName) {
		return ftpListUp(destIP, FClient.port, FClient.user, FClient.passwd, fileList, destCompressedFileName);
	}

	/*
	 * 压缩list到.tar.gz上传，使用指定端口和用户密码，返回值为错误码，"0"表示成功。
	 * 目的文件名不以.tar.gz结尾时自动补全后缀，不允许以$HOME开头。
	 */
	@Deprecated
	public static String compressTransfer(String destIP, String port, String user, String passwd, List<String> fileList, String destCompressedFileName) {
		return ftpListUp(destIP, port, user, passwd, fileList, destCompressedFileName);
	}

	/*
	 * 上传/下载多个文件，使用默认端口和默认用户密码。direction "S" -
	 * send 推送, 客户端文件发往服务器 "R" - receive 拉取, 服务器文件取到客户端 返回值为错误码，若为0，表示正确。
	 */
	@Deprecated
	public static String transfer(String destIP, Map<String, String> fileMap, String direction) {
		return ftpMapUp(destIP, FClient.port, FClient.user, FClient.passwd, fileMap, direction);
	}

	/*
	 * 上传/下载多个文件，使用默认用户密码。direction "S" -
	 * send 推送, 客户端文件发往服务器 "R" - receive 拉取, 服务器文件取到客户端 返回值为错误码，若为0，表示正确。
	 */
	@Deprecated
	public static String transfer(String destIP, String port, Map<String, String> fileMap, String direction) {
		return ftpMapUp(destIP, port, FClient.user, FClient.passwd, fileMap, direction);
	}

	/*
	 * 上传/下载多个文件，使用指定用户密码。direction "S" -
	 * send 推送, 客户端文件发往服务器 "R" - receive 拉取, 服务器文件取到客户端 返回值为错误码，若为0，表示正确。
	 */
	@Deprecated
	public static String transfer(String destIP, String port, String user, String passwd, Map<String, String> fileMap, String direction) {
		return ftpMapUp(destIP, port, user, passwd, fileMap, direction);
	}

	/*
	 * 先尝试使用FClient2推拉文件，返回-9999时改用FTP方式传输
	 */
	private static String ftpMapUp(String destIP, String port, String user, String passwd, Map<String, String> fileMap, String direction) {

		// A port that does not parse as an int returns INVALID_REMOTE_PORT before any network call
		// is made.
		int iPort = -1;
		// A caller's "9020" is replaced by the default port, as are blank values for user and
		// password.
		if (port == null || "".equals(port.trim()) || "9020".equals(port.trim()))
			port = FClient.port;

		if (user == null || "".equals(user.trim()))
			user = FClient.user;

		if (passwd == null || "".equals(passwd.trim()))
			passwd = FClient.passwd;

		// 转换读取的端口
		try {
			iPort = Integer.parseInt(port);
		} catch (Exception e) {
			return String.format("%d:%s", ErrorNum.INVALID_REMOTE_PORT, "INVALID_REMOTE_PORT");
		}

		// Only S/s (send) and R/r (receive) are accepted; a null direction throws
		// NullPointerException here.
		if (!direction.equals("S") && !direction.equals("R") && !direction.equals("s") && !direction.equals("r")) {
			return String.format("%d:%s", ErrorNum.INVALID_PARA_DIRECTIORN, "INVALID_PARA_DIRECTIORN");
		}

		// An empty map is refused as LOCAL_FILE_NOT_EXISTS before anything is contacted.
		if (fileMap.size() <= 0) {
			return String.format("%d:%s", ErrorNum.LOCAL_FILE_NOT_EXISTS, "LOCAL_FILE_NOT_EXISTS");
			
		}

		// 使用新版推拉
		int ret = transferByFClient2(destIP, port, user, passwd, fileMap, direction);
		// Only NEW_FSERVER_NOT_READY continues to the FTP path below; any other FClient2 code is
		// returned with FClient2's message for it.
		if (ret == ErrorNum.UPLOAD_SUCESS || ret == ErrorNum.DOWNLOAD_SUCESS) {
			return "0";
		} else if (ret != ErrorNum.NEW_FSERVER_NOT_READY) {
			return String.format("%d:%s", ret, FClient2.msgOfServerErrorNum(ret));
		}

		// 新版推拉不可用，使用老的推拉
		File localFile = null;
		// A check pass over the whole map runs before connecting, so one bad entry fails the call
		// before any file is moved. For send the keys are local paths; for receive the keys are
		// remote paths.
		Iterator<String> iters1 = fileMap.keySet().iterator();

		if ("S".equals(direction) || "s".equals(direction)) {
			while (iters1.hasNext()) {
				String localFilePath = iters1.next();
				String remoteFilePath = fileMap.get(localFilePath);
				// Only the local path gets $HOME expanded; a remote path starting with $HOME or
				// $home is refused.
				localFilePath = FClient.envHomeUrl(localFilePath);
				if (remoteFilePath.startsWith("$HOME") || remoteFilePath.startsWith("$home")) {
					return String.format("%d:%s", ErrorNum.INVALID_REMOTE_PATH, "INVALID_REMOTE_PATH");
				}
				// 查看本地文件是否存在
				File inFile = new File(localFilePath);
				// For send, each local file must exist, must not be a directory and must be
				// readable.
				if (inFile == null || !inFile.exists() || inFile.isDirectory()) {
					return String.format("%d:%s", ErrorNum.LOCAL_FILE_NOT_EXISTS, "LOCAL_FILE_NOT_EXISTS");
				} else if (!inFile.canRead()) {
					return String.format("%d:%s", ErrorNum.LOCAL_FILE_READ, "LOCAL_FILE_READ");
				}
			}
		} else {
			while (iters1.hasNext()) {
				String remoteFilePath = iters1.next();
				String localFilePath = fileMap.get(remoteFilePath);
				localFilePath = FClient.envHomeUrl(localFilePath);
				if (remoteFilePath.startsWith("$HOME") || remoteFilePath.startsWith("$home")) {
					return String.format("%d:%s", ErrorNum.INVALID_REMOTE_PATH, "INVALID_REMOTE_PATH");
				}

				// 本地文件的上级目录不存在时创建
				localFile = new File(localFilePath);
				// For receive, a bare name such as "x.dat" has no parent and is refused; otherwise
				// missing parent directories are created now, before any download.
				if (localFile == null || localFile.getParent() == null) {
					return String.format("%d:%s", ErrorNum.INVALID_LOCAL_PATH, "INVALID_LOCAL_PATH");
				} else {
					if (!localFile.getParentFile().exists()) {
						if (!localFile.getParentFile().mkdirs()) {
							return String.format("%d:%s", ErrorNum.LOCAL_PATH_NOT_PERMITTION_CREATEDIR, "LOCAL_PATH_NOT_PERMITTION_CREATEDIR");
						}
					}
				}
			}
		}

		// 使用FTPClient类来控制上传

		FTPClient ftp = new FTPClient();
		String ftpname = "";
		boolean connected = false;

		// Connect uses a 2-second timeout; the connected flag lets the finally close the socket
		// with quitImmediately only when connect failed.
		try {
			ftp.setRemoteHost(destIP);
			ftp.setRemotePort(iPort);
			ftp.setControlEncoding("UTF-8");

			// 指定上传消息采集器
			FTPMessageCollector listener = new FTPMessageCollector();
			ftp.setMessageListener(listener);
			ftp.setTimeout(2000);
			ftp.connect();
			connected = true;

		} catch (Exception e) {
			return String.format("%d:%s", ErrorNum.COMMON_CONNECTION_REFUSED, "COMMON_CONNECTION_REFUSED");
		} finally {
			if (!connected) {
				try {
					ftp.quitImmediately();
				} catch (Exception ex) {
				}
			}
		}

		// 登录ftp服务器
		boolean login = false;
		try {
			ftp.login(user, passwd);
			// After login the timeout is raised to 60 seconds for the transfers, with passive mode
			// and binary type.
			ftp.setTimeout(60000);
			ftp.setConnectMode(FTPConnectMode.PASV);
			ftp.setType(FTPTransferType.BINARY);
			login = true;
		} catch (Exception e) {
			return String.format("%d:%s", ErrorNum.COMMON_LOGIN_FAILED, "COMMON_LOGIN_FAILED");
		} finally {
			if (!login) {
				try {
					ftp.quitImmediately(); // 不尝试发送quit消息
				} catch (Exception ex) {
				}
			}
		}

		// This finally ends the session on every exit, including the error returns inside the
		// loops.
		try {
			Iterator<String> iters = fileMap.keySet().iterator();
			if ("S".equals(direction) || "s".equals(direction)) {
				// 文件推送
				while (iters.hasNext()) {
					String localFilePath = iters.next();
					String remoteFilePath = fileMap.get(localFilePath);
					localFilePath = FClient.envHomeUrl(localFilePath);

					// The remote parent directory is checked and created before each put.
					try {
						// 创建上传目标文件的目录
						fileMk(ftp, remoteFilePath);
					} catch (Exception e) {
						// 创建上传目标文件的目录失败
						return String.format("%d:%s", ErrorNum.SERVER_CREATE_DIR, "SERVER_CREATE_DIR");
					}

					try {

						// The upload goes to a temporary name first: remote path plus thread id
						// plus current millis plus ".tmp", e.g. "/d/a.txt" from thread 1 at millis
						// 5000 becomes "/d/a.txt15000.tmp". The name returned by put is then
						// renamed to the target.
						ftpname = ftp.put(localFilePath, remoteFilePath + Thread.currentThread().getId() + System.currentTimeMillis() + ".tmp");
					} catch (Exception e) {
						return String.format("%d:%s", ErrorNum.SERVER_FILE_WRITE, "SERVER_FILE_WRITE");
					}

					try {
						ftp.rename(ftpname, remoteFilePath);
					} catch (Exception e) {
						return String.format("%d:%s", ErrorNum.SERVER_FILE_RENAME, "SERVER_FILE_RENAME");
					}

				}
			} else {
				// 文件拉取
				while (iters.hasNext()) {
					String remoteFilePath = iters.next();
					String localFilePath = fileMap.get(remoteFilePath);
					localFilePath = FClient.envHomeUrl(localFilePath);

					// 先下载到临时文件中
					ftpname = localFilePath + Thread.currentThread().getId() + System.currentTimeMillis() + ".tmp";

					try {
						// Downloads into a temporary file next to the local target, named the same
						// way as the upload temp.
						ftp.get(ftpname, remoteFilePath);
					} catch (Exception e) {
						return String.format("%d:%s", ErrorNum.SERVER_FILE_READ, "SERVER_FILE_READ");
					}

					// 下载成功后再更名
					localFile = new File(localFilePath);
					// An existing target is deleted first because File.renameTo may fail when the
					// destination exists; if the rename still fails, the temporary file is
					// removed.
					if (localFile != null && localFile.exists()) {
						localFile.delete();
					}
					File tmpFile = new File(ftpname);
					if (!tmpFile.renameTo(localFile)) {
						// 本地文件重命名失败， 将删除已下载的临时文件
						tmpFile.delete();
						return String.format("%d:%s", ErrorNum.LOCAL_FILE_RENAME, "LOCAL_FILE_RENAME");
					}
				}
			}
		} 
		finally {
			try {
				ftp.quitImmediately();
			} catch (Exception ex) {
			}
		}

		// Reached only when every map entry has been moved and renamed.
		return "0"; // 0 success
	}

	/*
	 * fileList中的每一项都必须是存在的文件，压缩后上传
	 */
	private static String ftpListUp(String destIP, String port, String user, String passwd, List<String> fileList, String destCompressedFileName) {
		// A null or $HOME-prefixed archive name is refused before any file is checked.
		if (destCompressedFileName == null)
			return String.format("%d:%s", ErrorNum.INVALID_REMOTE_PATH, "INVALID_REMOTE_PATH");

		if (destCompressedFileName.startsWith("$home") || destCompressedFileName.startsWith("$HOME"))
			return String.format("%d:%s", ErrorNum.INVALID_REMOTE_PATH, "INVALID_REMOTE_PATH");

		// 检查文件的结束后缀
		if (!destCompressedFileName.toLowerCase().endsWith(".tar.gz")) {
			// Suffix completion, checked in lower case: "a.tar" becomes "a.tar.gz", "a" becomes
			// "a.tar.gz", and "A.TAR.GZ" is kept.
			if (destCompressedFileName.toLowerCase().endsWith(".tar"))
				destCompressedFileName = destCompressedFileName + ".gz";
			else
				destCompressedFileName = destCompressedFileName + ".tar.gz";
		}

		// Every entry is $HOME-expanded and must be an existing non-directory. The first failure
		// returns LOCAL_FILE_NOT_EXISTS, and nothing is compressed.
		if (fileList.size() <= 0) {
			return String.format("%d:%s", ErrorNum.LOCAL_FILE_NOT_EXISTS, "LOCAL_FILE_NOT_EXISTS");
		}

		List<String> list = new ArrayList<String>();
		String strFile = "";
		for (int i = 0; i < fileList.size(); i++) {

			// 添加压缩文件的全路径
			strFile = FClient.envHomeUrl(fileList.get(i));
			File inFile = new File(strFile);
			if (inFile == null || !inFile.exists() || inFile.isDirectory()) {
				return String.format("%d:%s", ErrorNum.LOCAL_FILE_NOT_EXISTS, "LOCAL_FILE_NOT_EXISTS");
			}

			list.add(strFile);

		}

		// 压缩文件
		String[] returnFileName = new String[1]; // 返回参数
		// The one-element array is the out parameter that receives the local archive path.
		if (!fileListGzipURL(list, destCompressedFileName, returnFileName)) {
			return String.format("%d:%s", ErrorNum.COMPRESS_FILE, "COMPRESS_FILE");
		}
		String localZipFile = returnFileName[0]; // 本地压缩过后的文件

		// 上传文件
		try {
			Map<String, String> map = new HashMap<String, String>();
			map.put(localZipFile, destCompressedFileName);

			// Sent through ftpMapUp with "S", so the archive also tries FClient2 before FTP. The
			// finally deletes the local archive whatever the result.
			return FClient.ftpMapUp(destIP, port, user, passwd, map, "S");
		}
		// 删除压缩文件
		finally {
			File f = new File(localZipFile);
			if (f != null && f.exists())
				f.delete();
		}

	}

	/**
	 * Returns false when neither HOME nor user.home is set, when the temp directory cannot be
	 * made, or on any exception. On true, returnFileName[0] holds the path returned by
	 * GZipOutput.Gzip.
	 */
	private static boolean fileListGzipURL(List<String> fileList, String destCompressedFileName, String[] returnFileName) {
		try {
			// 用目的文件名确定本地压缩文件名
			File fileName = new File(destCompressedFileName);
			// Only the last name of the destination is used, behind a unique prefix, so
			// "/data/x.tar.gz" is built as HOME/fclienttmp/fclient<digits>_x.tar.gz and calls with
			// the same name do not share one archive.
			String filetarName = fileName.getName();// 返回文件名称，不含路径
			// 优先取环境变量HOME，否则取user.home
			String envHome = System.getenv("HOME");
			if (null == envHome) {
				envHome = System.getProperty("user.home");
				if (envHome == null) {
					return false;
				}
			}

			// Uses the platform separator; the directory is created on first use.
			String tmpDirPath = envHome + File.separator + "fclienttmp";// 为了适应windows系统，取相关分隔符
			File tmpDir = new File(tmpDirPath);

			// 创建文件夹
			if (!tmpDir.exists()) {
				if (!tmpDir.mkdirs()) {
					return false;
				}
			}

			// 压缩文件
			returnFileName[0] = GZipOutput.Gzip(fileList, File.createTempFile("fclient", "_" + filetarName, tmpDir).getPath());
			return true;

		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Probes the parent by changing into it and back. Any failure goes to makeDirs, including a
	 * path with no "/", where substring(0, -1) throws.
	 */
	private static void fileMk(FTPClient ftp, String remoteFilePath) throws IOException, FTPException {
		// Relative paths are taken from the current directory, so it is restored after the check.
		String pwd = ftp.pwd();
		try {
			// 切换到目标文件的上级目录，失败时逐级创建
			String pname = remoteFilePath.substring(0, remoteFilePath.lastIndexOf("/"));
			ftp.chdir(pname);
			ftp.chdir(pwd);
		} catch (Exception e) {
			makeDirs(ftp, remoteFilePath);
		}
	}

	/**
	 * Synchronized on the class, so concurrent calls that create directories run one at a time.
	 * Each level's parent is listed, and mkdir runs only when the name is absent from that
	 * listing.
	 */
	private static synchronized void makeDirs(FTPClient ftp, String remoteFilePath) throws IOException, FTPException {
		// Example: pwd "/home/u/" loses its trailing slash, so "a/b.txt" becomes
		// "/home/u/a/b.txt".
		remoteFilePath = remoteFilePath.startsWith("/") ? remoteFilePath : ftp.pwd().replaceAll("/$", "") + "/" + remoteFilePath;
		// A relative path is put under the current directory first. "/a/b/c.txt" splits into "",
		// "a", "b", "c.txt"; the loop creates /a and /a/b and skips the leading empty item and the
		// file name.
		String[] flist = remoteFilePath.split("/");

		String fname = "";
		// Trace for "/a/b/c.txt": at i=1 it lists "/" and then checks "/a"; at i=2 it lists "/a/"
		// and then checks "/a/b".
		for (int i = 1; i < flist.length - 1; i++) {
			fname = fname + "/";
			// 获取当前文件路径的文件列表
			String[] fileNames = ftp.dir(fname);
			// 拼接下一级目录
			fname = fname + flist[i];

			// A plain file with the same name also matches here, and then no mkdir is issued.
			if (!isDirExist(flist[i], fileNames)) {
				 ftp.mkdir(fname);
			}
		}
	}

	private static boolean isDirExist(String dirname, String[] files) {
		for (int i = 0; i < files.length; i++) {
			// A listing entry counts as the directory when it equals the name, or ends with "/" and
			// the name (servers that list full paths).
			if (files[i].equals(dirname) || files[i].endsWith("/" + dirname)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * HOME is tried first, then user.home, and the path comes back unchanged when neither is set.
	 * Only a trimmed "$HOME" or "$home" prefix is replaced, e.g. HOME=/u turns "$HOME/a" into
	 * "/u/a"; "$Home" is left as is.
	 */
	private static String envHomeUrl(String pathFile) {
		String envHome = System.getenv("HOME");
		if (null == envHome) {
			envHome = System.getProperty("user.home");
			if (envHome == null) {
				return pathFile;
			}
		}
		String str = pathFile.trim();
		if (str.startsWith("$HOME") || str.startsWith("$home")) {
			str = str.substring("$HOME".length(), str.length());
			pathFile = envHome + str;
		}

		return pathFile;
	}

	/**
	 * Returns FClient2's int code, 0 when every file succeeds, or NEW_FSERVER_NOT_READY to ask
	 * ftpMapUp for the FTP fallback.
	 */
	private static int transferByFClient2(String destIP, String port, String user, String passwd, Map<String, String> fileMap, String direction) {

		TransferParameter para = new TransferParameter();
		para.setRemoteIP(destIP);

		// Ports "9021" and "9020" both map to 9020; any other port maps to one less, e.g. "9031"
		// becomes 9030.
		if (port.trim().equals("9021") || port.trim().equals("9020")) {
			para.setRemotePort(9020);
		} else {
			para.setRemotePort(Integer.parseInt(port.trim()) - 1);
		}

		para.setPassword(true, passwd);

		// 按fileMap逐个传输文件
		Iterator<String> iters = fileMap.keySet().iterator();
		// 上传
		if ("S".equals(direction) || "s".equals(direction)) {

			int retCode;
			boolean firstFile = true;

			// A single TransferParameter is reused, and its path setters overwrite the paths on
			// each pass.
			while (iters.hasNext()) {
				String localFile = iters.next();// 客户端文件
				String remoteFile = fileMap.get(localFile);// 服务端端文件

				para.setLocalFileFullPath(localFile);
				para.setRemoteFileFullPath(remoteFile);

				try {
					retCode = FClient2.upload(para);
				} catch (Exception e) {
					return ErrorNum.NEW_FSERVER_NOT_READY;
				}

				// Any exception triggers the fallback. A refused connection triggers it only on
				// the first file; on later files it is returned as an ordinary error, because
				// earlier files were already sent.
				if (firstFile && retCode == ErrorNum.COMMON_CONNECTION_REFUSED)
					return ErrorNum.NEW_FSERVER_NOT_READY;

				firstFile = false;

				// The first non-zero code stops the loop, and remaining entries are not attempted.
				if (retCode != 0)
					return retCode;
			}
			return 0;
		} else// 下载
		{

			int retCode;
			boolean firstFile = true;

			// Mirrors the upload loop, but here the map keys are remote paths and the values are
			// local paths.
			while (iters.hasNext()) {
				String remoteFile = iters.next();// 服务端端文件
				String localFile = fileMap.get(remoteFile);// 客户端文件

				para.setLocalFileFullPath(localFile);
				para.setRemoteFileFullPath(remoteFile);

				try {
					retCode = FClient2.download(para);
				} catch (Exception e) {
					return ErrorNum.NEW_FSERVER_NOT_READY;
				}

				if (firstFile && retCode == ErrorNum.COMMON_CONNECTION_REFUSED)
					return ErrorNum.NEW_FSERVER_NOT_READY;

				firstFile = false;

				if (retCode != 0)
					return retCode;
			}
			return 0;
		}

	}
}
