// Stand-in for the vSphere Client SDK type com.vmware.vise.data.query.ResultSet.
package com.vmware.vise.data.query;

/**
 * The answer to a property request.
 */
public class ResultSet {
}
