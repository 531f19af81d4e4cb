// Stand-in for the vSphere Client's user session service (the host bean "userSessionService"):
// it logs into the configured vCenter with yavijava and hands out that session as the user's.
package stub.vsphere.client;

import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vise.usersession.ServerInfo;
import com.vmware.vise.usersession.UserSession;
import com.vmware.vise.usersession.UserSessionService;

import java.net.URL;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Gives the session of one vCenter login (URL, user and password given at construction). The
 * login is made on first use and again whenever the previous session has ended. While vCenter
 * cannot be reached, the session's only server carries the service URL but no session cookie, so
 * the plug-in finds no service instance.
 */
public class HostUserSessionService implements UserSessionService {
	private static final Logger logger = LogManager.getLogger(HostUserSessionService.class);

	private static final int CONNECT_TIMEOUT_MS = 10000;
	private static final int READ_TIMEOUT_MS = 60000;
	private static final String COOKIE_NAME = "vmware_soap_session=";

	private final String serviceUrl;
	private final String userName;
	private final String password;

	private ServiceInstance serviceInstance;

	public HostUserSessionService(String serviceUrl, String userName, String password) {
		this.serviceUrl = serviceUrl;
		this.userName = userName;
		this.password = password;
	}

	@Override
	public synchronized UserSession getUserSession() {
		ServerInfo server = new ServerInfo();
		server.serviceUrl = serviceUrl;
		server.sessionCookie = sessionId();

		UserSession session = new UserSession();
		session.userName = userName;
		session.serversInfo = new ServerInfo[] { server };
		return session;
	}

	/**
	 * The bare id of a live vCenter session, logging in when there is none; null when no vCenter
	 * is configured or the login fails.
	 */
	private String sessionId() {
		if (serviceUrl == null || serviceUrl.isEmpty()) {
			return null;
		}
		if (serviceInstance != null && !isAlive(serviceInstance)) {
			serviceInstance = null;
		}
		if (serviceInstance == null) {
			try {
				serviceInstance = new ServiceInstance(new URL(serviceUrl), userName, password, true,
						CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS);
				logger.info("Logged into vCenter {} as {}", serviceUrl, userName);
			} catch (Exception e) {
				logger.warn("vCenter login to {} as {} failed: {}", serviceUrl, userName, e.toString());
				return null;
			}
		}
		return bareId(serviceInstance.getServerConnection().getSessionStr());
	}

	private static boolean isAlive(ServiceInstance si) {
		try {
			return si.getSessionManager().getCurrentSession() != null;
		} catch (Exception e) {
			logger.info("vCenter session ended: {}", e.toString());
			return false;
		}
	}

	/**
	 * The session id inside a Set-Cookie value such as {@code vmware_soap_session="52a1..."; Path=/},
	 * without quotes.
	 */
	private static String bareId(String cookie) {
		if (cookie == null) {
			return null;
		}
		String id = cookie;
		int start = id.indexOf(COOKIE_NAME);
		if (start >= 0) {
			id = id.substring(start + COOKIE_NAME.length());
		}
		int end = id.indexOf(';');
		if (end >= 0) {
			id = id.substring(0, end);
		}
		return id.trim().replace("\"", "");
	}
}
