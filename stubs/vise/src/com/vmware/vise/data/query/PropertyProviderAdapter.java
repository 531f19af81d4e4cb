// Stand-in for the vSphere Client SDK type com.vmware.vise.data.query.PropertyProviderAdapter.
package com.vmware.vise.data.query;

/**
 * Provides the properties of the types it is registered for.
 */
public interface PropertyProviderAdapter {

	ResultSet getProperties(PropertyRequestSpec propertyRequest) throws Exception;
}
