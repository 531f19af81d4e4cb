// Stand-in for the vSphere Client's data service extension registry (the host bean
// "dataServiceExtensionRegistry"): it keeps the property adapters the plug-in registers.
package stub.vsphere.client;

import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.TypeInfo;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps every property provider adapter registered with it, in order of registration.
 */
public class HostRegistry implements DataServiceExtensionRegistry {
	private static final Logger logger = LogManager.getLogger(HostRegistry.class);

	private final List<PropertyProviderAdapter> adapters = new CopyOnWriteArrayList<>();

	@Override
	public void registerDataAdapter(PropertyProviderAdapter adapter, TypeInfo[] typeInfos) {
		adapters.add(adapter);
		StringBuilder types = new StringBuilder();
		if (typeInfos != null) {
			for (TypeInfo typeInfo : typeInfos) {
				types.append(' ').append(typeInfo.type).append(Arrays.toString(typeInfo.properties));
			}
		}
		logger.info("Registered property adapter {} for{}", adapter.getClass().getName(), types);
	}

	/**
	 * The adapters registered so far.
	 */
	public List<PropertyProviderAdapter> getAdapters() {
		return adapters;
	}
}
