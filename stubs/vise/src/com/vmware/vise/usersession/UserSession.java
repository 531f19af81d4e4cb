// Stand-in for the vSphere Client SDK type com.vmware.vise.usersession.UserSession.
package com.vmware.vise.usersession;

/**
 * The logged-in user and the vCenter servers of the session.
 */
public class UserSession {

	public ServerInfo[] serversInfo;

	public String userName;
}
