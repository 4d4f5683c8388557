package com.symetor.jfclient;

/**
 * Holds the settings for one transfer. Only classes in this package can read them back, because
 * the getters are protected. The transfer writes its result back through setReturnMessage.
 */
public class TransferParameter {
	
	private String remoteIP;
	private int remotePort;
	private String password;
	private String localFileFullPath;
	private String remoteFileFullPath;
	private String returnMessage;
	/**
	 * Stays false unless setPassword is called, so by default no password check is requested.
	 */
	private boolean passwordVerify = false;
	
	
	
	/**
	 * 设置远程主机ip
	 * @param remoteIP  远程主机的ip
	 */
	public void setRemoteIP(String remoteIP) {
		this.remoteIP = remoteIP;
	}
	
	/**
	 * 设置远程主机端口，9021会被替换为9020
	 * @param remotePort 远程主机端口
	 */
	public void setRemotePort(int remotePort) {
		// The stored port is never 9021; a caller passing 9021 is sent to 9020 instead.
		if(remotePort == 9021)
			remotePort = 9020;
		this.remotePort = remotePort; 
	}
	
	
	/**
	 * 获取远程主机的登陆密码
	 * @return String 密码
	 */
	protected String getPassword() {
		return password;
	}
	
	/**
	 * 是否对密码进行检查
	 * @param passwordVerify 检查标志为true，则检查，false为不检查。
	 * @param password  远程主机的登陆密码
	 */
	@Deprecated
	public void setPassword(boolean passwordVerify, String password) {
		this.passwordVerify = passwordVerify;
		this.password = password;
	}
	
	/**
	 * 设置本地操作文件
	 * @param localFileFullPath  本地文件的全路径
	 */
	public void setLocalFileFullPath(String localFileFullPath) {
		this.localFileFullPath = localFileFullPath;
	}
	
	/**
	 * 设置远程主机的文件全路径
	 * @param remoteFileFullPath 远程主机的文件全路径
	 */
	public void setRemoteFileFullPath(String remoteFileFullPath) {
		this.remoteFileFullPath = remoteFileFullPath;
	}
	
	/**
	 * 获取返回信息
	 */
	public String getReturnMessage() {
		return returnMessage;
	}
	/**
	 * 设置返回信息
	 * @param returnMessage 传输是否成功的返回信息
	 */
	protected void setReturnMessage(String returnMessage) {
		this.returnMessage = returnMessage;
	}
	
	/**
	 * 获取远程文件的完全路径。
	 * @return String 远程文件的完全路径
	 */
	protected String getRemoteFileFullPath() {
		return remoteFileFullPath;
	}
	/**
	 * 获取本地文件的完全路径。
	 * @return String 本地文件的完全路径
	 */
	protected String getLocalFileFullPath() {
		return localFileFullPath;
	}
	/**
	 * 获取远程主机的端口
	 * @return int 远程主机的端口
	 */
	protected int getRemotePort() {
		return remotePort;
	}
	/**
	 * 获取远程主机的ip
	 * @return String 远程主机的ip
	 */
	protected String getRemoteIP() {
		return remoteIP;
	}
	
	/**
	 * 对密码是否进行检查
	 * @return boolean true为要对密码进行检查，false为不检查
	 */
	protected boolean  getPasswordVerify(){
		return passwordVerify;
	}
}
