// Stand-in for the vSphere Client SDK type com.vmware.vise.data.query.TypeInfo.
package com.vmware.vise.data.query;

/**
 * A type and the properties an adapter provides for it.
 */
public class TypeInfo {

	public String type;

	public String[] properties;
}
