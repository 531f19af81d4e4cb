// Stand-in for the vSphere Client SDK type com.vmware.vise.data.query.PropertyRequestSpec.
package com.vmware.vise.data.query;

/**
 * A request for properties of objects.
 */
public class PropertyRequestSpec {
}
