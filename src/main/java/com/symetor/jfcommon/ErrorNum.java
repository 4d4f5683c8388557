/*
 * Integer result codes shared by the client and server sides of the file transfer, held as
 * constants on an interface so other classes can read them directly or by implementing it. Zero
 * means success, codes from -1001 to -1108 report client-side failures, codes from -2000 to -2011
 * report server-side failures, and -9999 sits apart from both ranges.
 */
package com.symetor.jfcommon;

public interface ErrorNum {
	
	/**
	 * At -9999 it lies well below both the client and server ranges, so it cannot collide with any
	 * other code here.
	 */
	public final static int NEW_FSERVER_NOT_READY = -9999;
	
	/* FClient端错误码*/
	public final static int UPLOAD_SUCESS = 0 ;

	/**
	 * This has the same value, 0, as UPLOAD_SUCESS, so comparing a result against either constant
	 * gives the same answer for an upload or a download.
	 */
	public final static int DOWNLOAD_SUCESS = 0 ;
	
	public final static int INVALID_LOCAL_DIRECTORY = -1001;// 非法本地目录
	
	public final static int INVALID_REMOTE_DIRECTORY = -1002;//非法远程目录

	public final static int LOCAL_PATH_NOT_PERMITTION_CREATEDIR = -1003; //本地目录不能创建
	
	public final static int LOCAL_FILE_NOT_PERMITTION_CREATEFILE = -1004; //本地文件不能创建
	
	public final static int LOCAL_FILE_NOT_EXISTS = -1005;//本地文件不存在
	
	public final static int INVALID_LOCAL_PATH = -1006; //非法本地路径
	
	public final static int INVALID_REMOTE_PATH = -1007; //非法远程路径
	
	public final static int LOCAL_FILE_WRITTEN = -1008;//本地文件写失败
	
	public final static int LOCAL_FILE_RENAME = -1009;// 本地文件重命名失败

	public final static int LOCAL_FILE_READ = -1010; //本地文件读取失败

	public final static int LOCAL_FILE_NOT_PERMITTION_READ = -1011; //本地文件不可读
	
	public final static int LOCAL_FILE_CLOSE = -1012; //本地文件关闭失败
	
	public final static int LOCAL_DELETE_FILE = -1013; //本地文件删除失败
	
	public final static int INVALID_SERVERS = -1014; //非法的目标服务器
	
	public final static int INVALID_REMOTE_PORT = -1015; //非法的远程端口
	
	public final static int LOCAL_IO_CLOSE = -1016; //关闭IO流失败
	
	public final static int LOCAL_DIR_NOT_PERMITTION_WRITE = -1017; //本地目录无写入权限
	
	public final static int LOCAL_TEMP_FILE_CREATE = -1018; //创建本地临时文件失败
	
	public final static int INVALID_PARA_DIRECTIORN = -1019; //非法参数输入路径
	
	/**
	 * From -1100 on, the client codes describe connection and protocol steps rather than local
	 * file problems; no constant here uses -1106.
	 */
	public final static int COMMON_CONNECTION_REFUSED = -1100; //连接建立失败
	
	public final static int COMMON_SENDING_REQUEST = -1101; //发送请求失败
	
	public final static int COMMON_RECEING_RESPONSE = -1102; //接收响应失败
	
	public final static int COMMON_RESPONSE = -1103; //响应错误 
	
	public final static int COMMON_SENDING_DATA = -1104; //发送数据失败
	
	public final static int COMPRESS_FILE = -1105; //压缩文件失败
	
	public final static int COMMON_LOGIN_FAILED = -1107;//登陆失败
	
	public final static int INVALID_PWD_OR_REMOTEDIR = -1108; //非法密码或远程目录
	
	/*****FSERVER端错误码*******/
	public final static int INVALID_REQUEST = -2000; //非法请求
	
	/**
	 * The server codes start at -2000 with INVALID_REQUEST and count down one at a time to -2011.
	 */
	public final static int SERVER_FILE_NOT_EXISTS = -2001; //服务器文件不存在
	
	public final static int SERVER_FILE_WRITE = -2002; //服务器文件写失败
	
	public final static int SERVER_FILE_NOT_PERMITTION_WRITE = -2003;//服务器文件不可写 
	
	public final static int SERVER_FILE_READ = -2004; //服务器文件读失败
	
	public final static int SERVER_FILE_NOT_PERMITTION_READ = -2005; //服务器文件不可读
	
	public final static int SERVER_CREATE_DIR = -2006; //服务器创建目录失败
	
	public final static int SERVER_CREATE_FILE = -2007; //服务器创建文件失败
	
	public final static int SERVER_FILE_RENAME = -2008; //服务器重命名文件失败
	
	public final static int SERVER_FILE_CLOSE = -2009; // 服务器关闭文件失败
	
	public final static int SERVER_DELETE_EXISTING_FILE = -2010; //服务器删除已存在文件
	
	public final static int SERVER_PASSWORD_CHECKFAILED = -2011; //服务器密码验证失败
}
