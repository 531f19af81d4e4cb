// Stand-in for the vSphere Client that hosts the plug-in: it provides the two host beans the
// plug-in's bundle-context.xml refers to and serves the plug-in's DispatcherServlet over HTTP.
package stub.vsphere.client;

import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.usersession.UserSessionService;

import java.net.InetSocketAddress;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.web.context.support.XmlWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * Starts the plug-in in its host. Settings (system properties):
 * <ul>
 * <li>{@code vsphere.client.address}: {@code host:port} to listen on (or the first argument),
 * default {@code 127.0.0.1:8080};</li>
 * <li>{@code vcenter.url}: the vCenter SDK URL, e.g. {@code https://10.0.0.5/sdk} (none: no vCenter);</li>
 * <li>{@code vcenter.user}, {@code vcenter.password}: the vCenter login of the user session.</li>
 * </ul>
 */
public class VsphereClientHost {
	private static final Logger logger = LogManager.getLogger(VsphereClientHost.class);

	private static final String DEFAULT_ADDRESS = "127.0.0.1:8080";
	private static final String PLUGIN_CONTEXT = "classpath:META-INF/spring/bundle-context.xml";

	private static XmlWebApplicationContext pluginContext;

	/**
	 * The plug-in's context, as the host holds it once started (null before).
	 */
	public static XmlWebApplicationContext getPluginContext() {
		return pluginContext;
	}

	public static void main(String[] args) throws Exception {
		String address = args.length > 0 ? args[0] : System.getProperty("vsphere.client.address", DEFAULT_ADDRESS);
		int colon = address.lastIndexOf(':');
		if (colon < 0) {
			throw new IllegalArgumentException("Address must be host:port, got " + address);
		}
		String host = address.substring(0, colon);
		int port = Integer.parseInt(address.substring(colon + 1));

		pluginContext = createContexts();
		GenericApplicationContext hostContext = (GenericApplicationContext) pluginContext.getParent();
		HostRegistry registry = hostContext.getBean("dataServiceExtensionRegistry", HostRegistry.class);

		ServletContextHandler handler = new ServletContextHandler();
		handler.setContextPath("/");
		ServletHolder dispatcher = new ServletHolder("plugin", new DispatcherServlet(pluginContext));
		dispatcher.setInitOrder(1);
		handler.addServlet(dispatcher, "/");

		Server server = new Server(new InetSocketAddress(host, port));
		server.setHandler(handler);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				server.stop();
			} catch (Exception e) {
				logger.warn("Stopping the server failed", e);
			}
			pluginContext.close();
			hostContext.close();
		}));
		server.start();
		logger.info("vSphere Client stand-in listening on http://{}:{}/ with {} registered adapter(s)",
				host, port, registry.getAdapters().size());
		server.join();
	}

	/**
	 * Builds the host's context with its two beans (from the system properties) and, as its child,
	 * the plug-in's context, not yet refreshed.
	 */
	static XmlWebApplicationContext createContexts() {
		HostUserSessionService userSessionService = new HostUserSessionService(
				System.getProperty("vcenter.url"), System.getProperty("vcenter.user"),
				System.getProperty("vcenter.password"));
		HostRegistry registry = new HostRegistry();

		GenericApplicationContext hostContext = new GenericApplicationContext();
		hostContext.registerBean("userSessionService", UserSessionService.class, () -> userSessionService);
		hostContext.registerBean("dataServiceExtensionRegistry", DataServiceExtensionRegistry.class, () -> registry);
		hostContext.refresh();

		XmlWebApplicationContext plugin = new XmlWebApplicationContext();
		plugin.setParent(hostContext);
		plugin.setConfigLocation(PLUGIN_CONTEXT);
		return plugin;
	}
}
