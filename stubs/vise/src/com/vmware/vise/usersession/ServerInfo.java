// Stand-in for the vSphere Client SDK type com.vmware.vise.usersession.ServerInfo.
package com.vmware.vise.usersession;

/**
 * One vCenter server of a user session: its SDK URL and the session cookie.
 */
public class ServerInfo {

	public String sessionCookie;

	public String serviceUrl;
}
