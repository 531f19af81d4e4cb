// Stand-in for the vSphere Client's registration step of a storage array: the host calls the
// plug-in's DeviceService.discoverDevice, a public call with no route.
package stub.vsphere.client;

import com.dramenex.truenas.vcp.service.DeviceService;
import com.dramenex.truenas.vcp.to.StorageArray;

import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * Registers one storage array through the plug-in's {@code deviceService} bean, in the contexts
 * the host builds, and exits with 0 when it was found and stored, 1 otherwise.
 * Usage: {@code RegisterArray <ip> <user> <password> [http|https]} (default http), with the same
 * {@code -Dtruenas.vcp.home} as the running host, which then sees the array at once.
 */
public class RegisterArray {

	public static void main(String[] args) {
		if (args.length < 3) {
			System.err.println("usage: RegisterArray <ip> <user> <password> [http|https]");
			System.exit(2);
		}
		StorageArray array = new StorageArray();
		array.setIp(args[0]);
		array.setUsername(args[1]);
		array.setPassword(args[2]);
		array.setProtocol(args.length > 3 ? args[3] : "http");

		boolean stored = false;
		try {
			XmlWebApplicationContext plugin = VsphereClientHost.createContexts();
			plugin.refresh();
			stored = plugin.getBean("deviceService", DeviceService.class).discoverDevice(array);
		} catch (Exception e) {
			System.err.println("registration failed: " + e);
		}
		System.out.println(stored ? "registered " + args[0] : "not registered " + args[0]);
		System.exit(stored ? 0 : 1);
	}
}
