/*
 * Declares read, create, update and delete for four kinds of iSCSI object (zvols, targets, extents
 * and target-to-extent mappings), with the storage array passed on every call. Portals and
 * initiators can only be read, and come back as arrays rather than lists. Create returns the
 * object as made. Delete and zvol update return a boolean, while the other updates return the
 * updated object.
 */
package com.dramenex.truenas.vcp.service;

import com.dramenex.truenas.vcp.dto.AssociatedTargetToExtentDTO;
import com.dramenex.truenas.vcp.dto.ExtentInputDTO;
import com.dramenex.truenas.vcp.dto.TargetInputDTO;
import com.dramenex.truenas.vcp.dto.ZvolInputDTO;
import com.dramenex.truenas.vcp.to.HostInitiator;
import com.dramenex.truenas.vcp.to.Portal;
import com.dramenex.truenas.vcp.to.StorageArray;

import java.util.List;

/**
 * iSCSI objects of a storage array (zvols, targets, extents, target-to-extent mappings, portals and
 * initiators) over its REST API.
 */
public interface IscsiService {

	Portal[] getPortal(StorageArray storageArray);

	HostInitiator[] getInitiators(StorageArray storageArray);

	List<ZvolInputDTO> getZVols(StorageArray storageArray);

	ZvolInputDTO createZVol(StorageArray storageArray, ZvolInputDTO zvol);

	/**
	 * Unlike the other three updates, this one reports only success, so a caller that needs the
	 * stored zvol has to read it back with getZVols.
	 */
	boolean updateZVol(StorageArray storageArray, ZvolInputDTO zvol);

	boolean deleteZVol(StorageArray storageArray, ZvolInputDTO zvol);

	List<TargetInputDTO> getTargets(StorageArray storageArray);

	TargetInputDTO createTarget(StorageArray storageArray, TargetInputDTO target);

	TargetInputDTO updateTarget(StorageArray storageArray, TargetInputDTO target);

	boolean deleteTarget(StorageArray storageArray, TargetInputDTO target);

	List<ExtentInputDTO> getExtents(StorageArray storageArray);

	ExtentInputDTO createExtent(StorageArray storageArray, ExtentInputDTO extent);

	ExtentInputDTO updateExtent(StorageArray storageArray, ExtentInputDTO extent);

	boolean deleteExtent(StorageArray storageArray, ExtentInputDTO extent);

	List<AssociatedTargetToExtentDTO> getTargetExt(StorageArray storageArray);

	AssociatedTargetToExtentDTO createTargetExt(StorageArray storageArray, AssociatedTargetToExtentDTO targetExtent);

	AssociatedTargetToExtentDTO updateTargetExt(StorageArray storageArray, AssociatedTargetToExtentDTO targetExtent);

	boolean deleteTgtExtent(StorageArray storageArray, AssociatedTargetToExtentDTO targetExtent);
}
