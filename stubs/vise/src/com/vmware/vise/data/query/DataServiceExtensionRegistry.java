// Stand-in for the vSphere Client SDK type com.vmware.vise.data.query.DataServiceExtensionRegistry.
package com.vmware.vise.data.query;

/**
 * Registry of the data adapters a plug-in provides.
 */
public interface DataServiceExtensionRegistry {

	void registerDataAdapter(PropertyProviderAdapter adapter, TypeInfo[] typeInfos);
}
