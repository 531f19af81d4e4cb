// Stand-in for the vSphere Client SDK type com.vmware.vise.usersession.UserSessionService.
package com.vmware.vise.usersession;

/**
 * Gives the session of the user logged into the vSphere Client.
 */
public interface UserSessionService {

	UserSession getUserSession();
}
