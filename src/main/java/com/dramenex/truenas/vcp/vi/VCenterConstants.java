/*
 * String constants for the vCenter helpers: type names that are compared, ignoring case, with
 * context types and managed-object reference types, plus a resource bundle name.
 */
package com.dramenex.truenas.vcp.vi;

public class VCenterConstants {

	public static final String ROOT = "root";
	public static final String HOST = "HostSystem";
	public static final String CLUSTER = "ClusterComputeResource";
	public static final String COMPUTE_RESOURCE = "ComputeResource";
	public static final String DATACENTER = "Datacenter";
	public static final String GLOBAL = "global";
	public static final String FOLDER = "Folder";
	public static final String RESOURCE_BUNDLE = "com_dramenex_truenas_vcp";
}
