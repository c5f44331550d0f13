/*
 * Tells a reply to the app's own request apart from a server push.
 */
package com.j1.wireless.sender;

public enum HYReceiveTaskType {
	/** 本地请求的应答 */
	ReceiveTypeLocal,
	/** 服务器推送 */
	ReceiveTypeRemote
}
