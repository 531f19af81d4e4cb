/*
 * Mirrors iSCSI objects on a storage array (zvols, targets, extents and target-to-extent mappings)
 * into a local database through the array's REST paths. Each array operation first reloads the
 * StorageArray by id through the inherited genericDao, then calls restTemplate on the array, and
 * writes a DAO only after that call returns. The list methods read the array and return the stored
 * rows whose name or ids match an array object on the same storage. Extents are linked to zvols by
 * device path and mappings to extent and target rows by id, so zvols and targets must be stored
 * before their extents and mappings. Most failures are logged and turned into null or false.
 */
package com.dramenex.truenas.vcp.service.impl;

import com.dramenex.truenas.vcp.dao.Dao;
import com.dramenex.truenas.vcp.dto.AssociatedTargetToExtentDTO;
import com.dramenex.truenas.vcp.dto.ExtentInputDTO;
import com.dramenex.truenas.vcp.dto.TargetInputDTO;
import com.dramenex.truenas.vcp.dto.ZvolInputDTO;
import com.dramenex.truenas.vcp.exception.StorageException;
import com.dramenex.truenas.vcp.service.IscsiService;
import com.dramenex.truenas.vcp.service.UIService;
import com.dramenex.truenas.vcp.to.HostInitiator;
import com.dramenex.truenas.vcp.to.Portal;
import com.dramenex.truenas.vcp.to.TargetGroup;
import com.dramenex.truenas.vcp.to.TargetToExt;
import com.dramenex.truenas.vcp.to.Volume;
import com.dramenex.truenas.vcp.to.ZVol;
import com.dramenex.truenas.vcp.util.Constants;
import com.dramenex.truenas.vcp.to.StorageArray;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class IscsiServiceImpl extends AbstractService implements IscsiService {

	private static final Logger logger = LogManager.getLogger(IscsiServiceImpl.class);

	/**
	 * Not autowired; it is set only through setUiServices.
	 */
	private UIService uiServices;

	/**
	 * Each DAO holds the local rows for one kind of array object, and the list methods return
	 * these rows rather than the array's own objects.
	 */
	@Autowired
	private Dao<ZvolInputDTO, String> zvolDao;

	@Autowired
	private Dao<TargetInputDTO, String> targetDao;

	@Autowired
	private Dao<ExtentInputDTO, String> extentDao;

	@Autowired
	private Dao<AssociatedTargetToExtentDTO, String> tgtExtDao;

	/**
	 * Queries the StorageArray API. The volume names are retrieved and ZVol's for those volumes are returned
	 */
	@Override
	public List<ZvolInputDTO> getZVols(StorageArray storageArray) {
		logger.debug("getZvols: start");
		ZVol[] arrzvol = null;
		List<ZvolInputDTO> zvolOut = new ArrayList<ZvolInputDTO>();
		try {
			// Reloads the array by id so the REST calls and the storage-id checks below use the
			// stored record rather than the caller's object.
			StorageArray storage = genericDao.read(storageArray.getId(), StorageArray.class);
			Volume[] volumes = restTemplate.read(storage, Constants.REST_API_VOLUME, Volume[].class, null);
			for (Volume volume : volumes) {
				// One zvol listing is read per volume, from REST_API_VOLUME plus the volume name
				// plus "/zvols/"; a failure on any volume ends the whole method with null through
				// the catch.
				arrzvol = restTemplate.read(storage, Constants.REST_API_VOLUME + volume.getName() + "/zvols/", ZVol[].class, null);
				// Getting the entries from the DB
				List<ZvolInputDTO> zvolList = zvolDao.getAll(ZvolInputDTO.class);
				logger.debug("getZvols: db" + zvolList.size());

				// Keep the DB entries that match a zvol of this volume on this storage
				for (ZVol zvol : arrzvol) {
					// The break keeps a DB row from being added twice for one array zvol; the
					// first matching row wins.
					for (ZvolInputDTO zio : zvolList) {
						// Names are compared ignoring case. The stored volume is a device path
						// such as "/dev/zvol/tank/vm1", so a volume "tank" matches it by its
						// "/dev/zvol/tank/" prefix, and a volume "tank2" does not.
						if (zvol.getName().equalsIgnoreCase(zio.getName()) && zio.getVolume().startsWith("/dev/zvol/" + volume.getName() + "/")
								&& zio.getStorage().getId() == storage.getId()) {
							zvolOut.add(zio);
							break;
						}
					}
				}
			}

		} catch (Exception e) {
			logger.debug("getZvols: Error" + e);
			// Null, not an empty list, tells the caller the listing failed; an empty list means
			// nothing matched.
			return null;			
		}
		logger.debug("getZvols: End" + zvolOut);
		return zvolOut;
	}

	/*
	 * Create or add zvol to StorageArray API and update the database with details
	 */
	@Override
	public ZvolInputDTO createZVol(StorageArray inputStorage, ZvolInputDTO ZvolParams) {
		logger.debug("CreateZvol: Start" + ZvolParams.getName());
		StorageArray storage = null;
		String volName = null;
		try {
			// Check the duplicates
			volName = "/dev/zvol/" + ZvolParams.getVolume() + "/" + ZvolParams.getName();
			storage = genericDao.read(inputStorage.getId(), StorageArray.class);
			// The lookup key is the device path built above: volume tank and name vm1 give
			// /dev/zvol/tank/vm1, the same form this method stores and deleteZVol rebuilds.
			ZvolInputDTO checkZvol = zvolDao.getByData(ZvolInputDTO.class, "volume", volName);
			if (checkZvol != null) {
				// A row with the same path on a different storage is not a duplicate, so one zvol
				// path may be stored once per array.
				if (checkZvol.getStorage().getId() == storage.getId() && checkZvol.getVolume().equalsIgnoreCase(volName)) {
					logger.error("Zvol with same name exist");
					return null;
				}
			}
		} catch (Exception e) {
			logger.error("Failed to retrive entry from Database" + e);
			// A failed read stops here, before anything is sent to the array.
			return null;
		}

		ZvolInputDTO zvolOut = null;
		try {
			// Create the VOL.
			zvolOut = restTemplate.create(storage, Constants.REST_API_VOLUME + ZvolParams.getVolume() + "/zvols/",
					ZvolInputDTO.class, ZvolParams);

			// Here ZvolParams.getVolume() is the pool name, used both in the create path and in
			// volName; updateZVol instead expects the full device path.
			logger.debug("CreateZvol: api " + zvolOut.getId());

			// Insert the entry into database, after successful creation of Zvol
			zvolOut.setStorage(storage);
			// The array's response gets the device path in place of its own volume value, since
			// the list, delete and extent lookups all match on that path.
			zvolOut.setVolume(volName);
			zvolDao.create(zvolOut);

		} catch (StorageException e) {
			// Only StorageException is caught: if the array call failed, zvolOut is still null and
			// null is returned, while any other exception leaves the method.
			logger.debug("CreateZvol: Failed to create Zvol" + e);
		}

		logger.debug("CreateZvol: End");
		return zvolOut;
	}

	@Override
	public boolean deleteZVol(StorageArray inputStorage, ZvolInputDTO ZvolParams) {
		logger.info("deleteZvol : Start");
		try {
			StorageArray storage = genericDao.read(inputStorage.getId(), StorageArray.class);
			// The array copy is deleted first; if that throws, the DB row is kept and false is
			// returned.
			restTemplate.delete(storage,
					Constants.REST_API_VOLUME + ZvolParams.getVolume() + "/zvols/" + ZvolParams.getName() + "/", null);

			//delete the entry from database, after the Zvol is deleted from API
			String volName = "/dev/zvol/" + ZvolParams.getVolume() + "/" + ZvolParams.getName();
			// The row is found by the device path rebuilt from the pool name and zvol name, in the
			// same form createZVol stored.
			ZvolInputDTO deleteZvol = zvolDao.getByData(ZvolInputDTO.class, "volume", volName);
			zvolDao.delete(deleteZvol);
			logger.debug("deleteZvol : DB");

		} catch (Exception e) {
			logger.error("deleteZvol : Failed to delete zvol.  name = " + ZvolParams.getName() + e);
			return false;
		}
		logger.info("deleteZvol : End");
		return true;
	}

	@Override
	public boolean updateZVol(StorageArray inputStorage, ZvolInputDTO ZvolParams) {
		logger.debug("UpdateZvol: Start: " + ZvolParams.getName() + " Size: " + ZvolParams.getVolsize());
		// This read is outside the try, so an exception from it leaves the method instead of
		// giving false.
		StorageArray storage = genericDao.read(inputStorage.getId(), StorageArray.class);
		try {
			// Recovers the pool from the stored device path: /dev/zvol/tank/vm1 splits to tank/vm1
			// and the cut at the last slash leaves tank, while /dev/zvol/tank/sub/vm1 leaves
			// tank/sub. A path without the prefix, or without a slash after it, throws and gives
			// false.
			String volume = ZvolParams.getVolume().split("/dev/zvol/")[1];
			volume = volume.substring(0, volume.lastIndexOf("/"));
			ZvolInputDTO zvolOut = restTemplate.update(storage,
					Constants.REST_API_VOLUME + volume + "/zvols/" + ZvolParams.getName() + "/", ZvolInputDTO.class, ZvolParams);

			ZvolParams.setStorage(storage);
			// Only the size is taken from the array's answer; the other fields are saved as the
			// caller sent them.
			ZvolParams.setVolsize(zvolOut.getVolsize());
			zvolDao.update(ZvolParams);			
			

		} catch (Exception e) {
			logger.debug("UpdateZvol: Failed to update Zvol" + e);
			return false;
		}

		logger.debug("UpdateZvol: End");
		return true;
	}

	@Override
	public TargetInputDTO createTarget(StorageArray inputStorage, TargetInputDTO TargetParams) {
		logger.debug("createTarget: Start" + TargetParams.getIscsi_target_name());
		StorageArray storage = genericDao.read(inputStorage.getId(), StorageArray.class);
		TargetInputDTO tgt = null;

		try {
			// Two array calls are needed: the target itself, then a target group that binds it to
			// the caller's initiator group and portal group.
			tgt = restTemplate.create(storage, "/services/iscsi/target/", TargetInputDTO.class, TargetParams);
			logger.debug("CreateTarget: api " + tgt.getId());

			if (tgt.getId() != null) {
				if (tgt != null) {
					TargetGroup tgGroup = new TargetGroup();
					tgGroup.setIscsi_target(tgt.getId());
					tgGroup.setIscsi_target_initiatorgroup(TargetParams.getIscsi_target_initiatorgroup());
					tgGroup.setIscsi_target_portalgroup(TargetParams.getIscsi_target_portalgroup());
					// Auth type is fixed to None for every target created here.
					tgGroup.setIscsi_target_authtype("None");

					TargetGroup respTargetGr = restTemplate.create(storage, Constants.REST_API_TARGET_GROUP, TargetGroup.class, tgGroup);

					tgt.setStorage(storage);
					// The target is stored only when the array returned an id for the group;
					// otherwise the target is still returned but has no DB row.
					if (respTargetGr.getId() != null) {
						targetDao.create(tgt);
					}
				}
			}
		} catch (Exception e) {
			logger.debug("CreateTarget: Failed to create Target" + e);
			// Any exception, including one raised after the target was created on the array, gives
			// null.
			return null;
		}
		logger.debug("CreateTarget: End");
		return tgt;
	}

	@Override
	public TargetInputDTO updateTarget(StorageArray inputStorage, TargetInputDTO TargetParams) {
		logger.debug("UpdateTarget: Start" + TargetParams.getIscsi_target_name());
		StorageArray storage = genericDao.read(inputStorage.getId(), StorageArray.class);
		TargetInputDTO tgt = null;
		try {
			tgt = restTemplate.update(storage, "/services/iscsi/target/" + TargetParams.getId() + "/", TargetInputDTO.class, TargetParams);
			// The array's answer, not TargetParams, becomes the object stored and returned.
			tgt.setStorage(storage);
			if (tgt.getId() != null) {
				if (tgt != null) {
					String targetGroupId = null;
					// The group id is not kept locally, so it is found by scanning every group on
					// the array for this target id; with several matches the last one wins.
					TargetGroup[] arrTgtGrp = restTemplate.read(storage, Constants.REST_API_TARGET_GROUP, TargetGroup[].class, null);
					for (TargetGroup tgtgrp : arrTgtGrp) {
						if (tgtgrp.getIscsi_target().equalsIgnoreCase(tgt.getId())) {
							targetGroupId = tgtgrp.getId();
						}
					}

					TargetGroup tgGroup = new TargetGroup();
					tgGroup.setIscsi_target(tgt.getId());
					tgGroup.setIscsi_target_initiatorgroup(TargetParams.getIscsi_target_initiatorgroup());
					tgGroup.setIscsi_target_portalgroup(TargetParams.getIscsi_target_portalgroup());

					// The group update sends only target, initiator group and portal group; unlike
					// createTarget, auth type is not set here.
					TargetGroup respTargetGr = restTemplate.update(storage, Constants.REST_API_TARGET_GROUP + "/" + targetGroupId + "/",
							TargetGroup.class, tgGroup);

					if (respTargetGr.getId() != null) {
						// The row is updated only when the group update returned an id.
						targetDao.update(tgt);
					}
				}
			}			
		} catch (Exception e) {
			// A target the array already updated keeps its row in step with it; the failure
			// gives null.
			logger.debug("UpdateTarget: Failed to update Target" + e);
			if (tgt != null) {
				targetDao.update(tgt);
			}
			return null;
		}
		logger.debug("UpdateTarget: End " + TargetParams.getIscsi_target_name());
		return tgt;
	}

	@Override
	public List<TargetInputDTO> getTargets(StorageArray storageArray) {
		logger.debug("getTargets: start");
		TargetInputDTO[] arrtarget = null;
		List<TargetInputDTO> tgtOut = new ArrayList<TargetInputDTO>();
		try {
			StorageArray storage = genericDao.read(storageArray.getId(), StorageArray.class);
			arrtarget = restTemplate.read(storage, "/services/iscsi/target/", TargetInputDTO[].class, null);

			// Keep the DB entries that match a target on this storage
			List<TargetInputDTO> tgtList = targetDao.getAll(TargetInputDTO.class);
			logger.debug("getTargets: db" + tgtList.size());
			// Matching is by target name ignoring case, on this storage only; there is no break,
			// so every stored row with that name is added, once for each array target of that
			// name.
			for (TargetInputDTO tgt : arrtarget) {
				for (TargetInputDTO tgtio : tgtList) {
					if (tgt.getIscsi_target_name().equalsIgnoreCase(tgtio.getIscsi_target_name()) && tgtio.getStorage().getId() == storage.getId()) {
						logger.debug("getTargets: add");
						tgtOut.add(tgtio);
					}
				}

			}
		} catch (Exception e) {
			logger.debug("getTargets: Unable to get Target list" + e);
			return null;
		}
		logger.debug("getTargets: End" + tgtOut);
		return tgtOut;
	}

	@Override
	public boolean deleteTarget(StorageArray inputStorage, TargetInputDTO TargetParams) {
		logger.debug("DeleteTarget: Start" + TargetParams.getIscsi_target_name());
		StorageArray storage = genericDao.read(inputStorage.getId(), StorageArray.class);
		try {
			restTemplate.delete(storage, "/services/iscsi/target/" + TargetParams.getId() + "/", null);
			// The row is removed using the caller's object, and only after the array delete
			// succeeded; a failed array delete keeps the row and gives false.
			targetDao.delete(TargetParams);
		} catch (Exception e) {
			logger.debug("DeleteTarget: Failed to delete Target" + e);
			e.printStackTrace();
			return false;
		}
		logger.debug("DeleteTarget: End " + TargetParams.getIscsi_target_name());
		return true;
	}

	@Override
	public List<ExtentInputDTO> getExtents(StorageArray storageArray) {
		logger.debug("getExtents: start");
		ExtentInputDTO[] arrExtent = null;
		List<ExtentInputDTO> extOut = new ArrayList<ExtentInputDTO>();
		try {
			StorageArray storage = genericDao.read(storageArray.getId(), StorageArray.class);
			arrExtent = restTemplate.read(storage, "/services/iscsi/extent/", ExtentInputDTO[].class, null);

			// Keep the DB entries that match an extent on this storage
			List<ExtentInputDTO> extentList = extentDao.getAll(ExtentInputDTO.class);
			logger.debug("getExtent: db" + extentList.size());
			// Extents are matched by extent name on this storage, with the same join and no break
			// as in getTargets.
			for (ExtentInputDTO extent : arrExtent) {
				for (ExtentInputDTO extio : extentList) {
					if (extent.getIscsi_target_extent_name().equalsIgnoreCase(extio.getIscsi_target_extent_name())
							&& extio.getStorage().getId() == storage.getId()) {
						logger.debug("getExtent: add");
						extOut.add(extio);
					}
				}

			}
		} catch (Exception e) {
			logger.debug("getExtents: Error" + e);
			return null;
		}
		logger.debug("getExtents: End" + extOut);
		return extOut;
	}

	@Override
	public ExtentInputDTO createExtent(StorageArray inputStorage, ExtentInputDTO ExtentParams) {
		logger.debug("CreateExtent: Start");
		StorageArray storage = genericDao.read(inputStorage.getId(), StorageArray.class);
		ExtentInputDTO extentOut = null;
		try {

			// The extent exists on the array from here on, whether or not a zvol row matches
			// below.
			extentOut = restTemplate.create(storage, "/services/iscsi/extent/", ExtentInputDTO.class, ExtentParams);
			logger.debug("CreateExtent: api " + extentOut.getId());

			// Rebuilds the device path of the backing zvol: disk zvol/tank/vm1 gives
			// /dev/zvol/tank/vm1, the form createZVol stored.
			String zvolpath = "/dev/" + ExtentParams.getIscsi_target_extent_disk();
			logger.debug("CreateExtent: zvolpath" + zvolpath);

			// The extent is stored only when its zvol is known for this storage
			List<ZvolInputDTO> zvolList = zvolDao.getAll(ZvolInputDTO.class);
			// With no matching zvol on this storage nothing is stored, yet the array's extent is
			// still returned.
			for (ZvolInputDTO zvol : zvolList) {				
				if ((zvol.getVolume().equalsIgnoreCase(zvolpath)) && (zvol.getStorage().getId() == storage.getId())) {
					logger.debug("CreateExtent: zvol " + zvol.getName());
					extentOut.setzVol(zvol);
					extentOut.setStorage(storage);

					logger.debug("CreateExtent: extentname " + extentOut.getIscsi_target_extent_name());

					extentDao.create(extentOut);
					// The break stops at the first match, so one extent makes one row.
					break;
				}
			}
		} catch (StorageException e) {
			logger.debug("CreateExtent: Failed to create Extent" + e);
			// Only StorageException is caught here; any other exception leaves the method.
			return null;
		}
		logger.debug("CreateExtent: End");
		return extentOut;
	}

	@Override
	public ExtentInputDTO updateExtent(StorageArray inputStorage, ExtentInputDTO ExtentParams) {
		logger.debug("UpdateExtent: Start" + ExtentParams.getIscsi_target_extent_name());
		StorageArray storage = genericDao.read(inputStorage.getId(), StorageArray.class);
		ExtentInputDTO ext = null;
		try {
			ext = restTemplate.update(storage, "/services/iscsi/extent/" + ExtentParams.getId() + "/",
					ExtentInputDTO.class, ExtentParams);
			// The zvol link is resolved again from the disk in the array's answer, so a changed
			// disk moves the link to the zvol stored under that path.
			ZvolInputDTO zvol = zvolDao.getByData(ZvolInputDTO.class, "volume", "/dev/" + ext.getIscsi_target_extent_disk());
			ext.setzVol(zvol);
			ext.setStorage(storage);
			extentDao.update(ext);
		} catch (Exception e) {
			logger.debug("UpdateExtent: Failed to update Extent" + e);
			return null;
		}
		logger.debug("UpdateExtent: End ");
		return ext;

	}

	@Override
	public boolean deleteExtent(StorageArray inputStorageArray, ExtentInputDTO ExtentParams) {
		logger.debug("DeleteExtent: Start" + ExtentParams.getIscsi_target_extent_name());
		StorageArray storage = genericDao.read(inputStorageArray.getId(), StorageArray.class);
		try {
			restTemplate.delete(storage, "/services/iscsi/extent/" + ExtentParams.getId() + "/", null);
			// Same order as deleteTarget: the array first, then the row.
			extentDao.delete(ExtentParams);
		} catch (Exception e) {
			logger.debug("DeleteExtent: Failed to delete Target" + e);
			e.printStackTrace();
			return false;
		}
		logger.debug("DeleteExtent: End ");
		return true;
	}

	@Override
	public List<AssociatedTargetToExtentDTO> getTargetExt(StorageArray storageArray) {
		logger.debug("getTargetExt: start");
		TargetToExt[] arrTgtExtent = null;
		List<AssociatedTargetToExtentDTO> tgtextOut = new ArrayList<AssociatedTargetToExtentDTO>();
		try {
			StorageArray storage = genericDao.read(storageArray.getId(), StorageArray.class);
			arrTgtExtent = restTemplate.read(storage, "/services/iscsi/targettoextent/", TargetToExt[].class, null);

			// Keep the DB entries that match a target-to-extent mapping on this storage
			List<AssociatedTargetToExtentDTO> tgtextList = tgtExtDao.getAll(AssociatedTargetToExtentDTO.class);
			logger.debug("getTargetExt: db" + tgtextList.size());
			for (TargetToExt mapping : arrTgtExtent) {
				for (AssociatedTargetToExtentDTO tgtextio : tgtextList) {
					// A mapping matches on both target id and extent id, and only for this
					// storage.
					if (mapping.getIscsi_target() == tgtextio.getIscsi_target()
							&& mapping.getIscsi_extent() == tgtextio.getIscsi_extent()
							&& tgtextio.getStorage().getId() == storage.getId()) {
						// Names are filled from the stored extent and target rows, read by the
						// mapping's ids.
						ExtentInputDTO extent = extentDao.read(tgtextio.getIscsi_extent(), ExtentInputDTO.class);
						TargetInputDTO target = targetDao.read(tgtextio.getIscsi_target(), TargetInputDTO.class);
						logger.debug("getTargetExt: add" + tgtextio.getExtent_name());
						tgtextio.setExtent_name(extent.getIscsi_target_extent_name());
						tgtextio.setTarget_name(target.getIscsi_target_name());
						tgtextOut.add(tgtextio);
						// The break keeps one DB row per array mapping.
						break;
					}
				}
			}
		} catch (Exception e) {
			logger.debug("getTargetExt: Error" + e);
			return null;
		}
		logger.debug("getTargetExt: End" + tgtextOut);
		return tgtextOut;
	}

	@Override
	public AssociatedTargetToExtentDTO createTargetExt(StorageArray inputStorageArray, AssociatedTargetToExtentDTO tgtExtParams) {
		logger.debug("CreateTargetExt: Start");
		StorageArray storage = genericDao.read(inputStorageArray.getId(), StorageArray.class);
		AssociatedTargetToExtentDTO tgtext = null;
		try {
			tgtext = restTemplate.create(storage, "/services/iscsi/targettoextent/",
					AssociatedTargetToExtentDTO.class, tgtExtParams);
			logger.debug("CreateTargetExt: api " + tgtext.getId());

			// The extent and target rows are looked up by the ids the array returned, so both must
			// be stored before the mapping; they are attached to the new row together with the
			// storage.
			ExtentInputDTO extent = extentDao.read(tgtext.getIscsi_extent(), ExtentInputDTO.class);
			TargetInputDTO target = targetDao.read(tgtext.getIscsi_target(), TargetInputDTO.class);

			tgtext.setExtent(extent);
			tgtext.setTarget(target);
			tgtext.setStorage(storage);

			tgtExtDao.create(tgtext);

		} catch (StorageException e) {
			logger.debug("CreateTargetExt: Failed to create tgtExtent" + e);
			// Only StorageException is caught; any other exception leaves the method.
			return null;
		}
		logger.debug("CreateTargetExt: End");
		return tgtext;
	}

	@Override
	public AssociatedTargetToExtentDTO updateTargetExt(StorageArray inpuStorageArray, AssociatedTargetToExtentDTO tgtExtParams) {
		logger.debug("UpdateTargetExt: Start");
		StorageArray storage = genericDao.read(inpuStorageArray.getId(), StorageArray.class);
		AssociatedTargetToExtentDTO tgtext = null;
		try {
			tgtext = restTemplate.update(storage, "/services/iscsi/targettoextent/" + tgtExtParams.getId()
					+ "/", AssociatedTargetToExtentDTO.class, tgtExtParams);

			// As in createTargetExt, the stored extent and target are read again by the ids in the
			// array's answer, so a changed id relinks the row.
			ExtentInputDTO extent = extentDao.read(tgtext.getIscsi_extent(), ExtentInputDTO.class);
			TargetInputDTO target = targetDao.read(tgtext.getIscsi_target(), TargetInputDTO.class);

			tgtext.setExtent(extent);
			tgtext.setTarget(target);
			tgtext.setStorage(storage);

			tgtExtDao.update(tgtext);

		} catch (Exception e) {
			logger.debug("UpdateTargetExt: Failed to update TargettoExtent" + e);
			return null;
		}
		logger.debug("UpdateTargetExt: End ");
		return tgtext;
	}

	@Override
	public boolean deleteTgtExtent(StorageArray inputStorageArray, AssociatedTargetToExtentDTO tgtExtParams) {
		logger.debug("DeleteTgtExtent: Start");
		StorageArray storage = genericDao.read(inputStorageArray.getId(), StorageArray.class);
		try {
			restTemplate.delete(storage, "/services/iscsi/targettoextent/" + tgtExtParams.getId() + "/", null);
			// The row is removed only after the array delete succeeded.
			tgtExtDao.delete(tgtExtParams);
		} catch (Exception e) {
			logger.debug("DeleteTgtExtent: Failed to delete TargettoTarget" + e);
			e.printStackTrace();
			return false;
		}
		logger.debug("DeleteTgtExtent: End ");
		return true;
	}

	@Override
	public Portal[] getPortal(StorageArray storageArray) {
		logger.debug("getPortal: start");
		Portal[] portals = null;
		try {
			StorageArray storage = genericDao.read(storageArray.getId(), StorageArray.class);
			// Portals come straight from the array with no DB filtering; on failure portals stays
			// null and null is returned.
			portals = restTemplate.read(storage, "/services/iscsi/portal/", Portal[].class, null);
		} catch (Exception e) {
			logger.debug("getPortal: Error" + e);
			e.printStackTrace();
		}
		logger.debug("getPortal: End");
		return portals;
	}

	@Override
	public HostInitiator[] getInitiators(StorageArray storageArray) {
		logger.debug("getInitiator: start");
		HostInitiator[] initiator = null;
		try {
			StorageArray storage = genericDao.read(storageArray.getId(), StorageArray.class);
			// Initiators are also read only from the array; on failure the method returns null.
			initiator = restTemplate.read(storage, "/services/iscsi/authorizedinitiator/", HostInitiator[].class, null);
		} catch (Exception e) {
			logger.debug("getInitiator: Error" + e);
			e.printStackTrace();
		}
		logger.debug("getInitiator: End");
		return initiator;
	}

	public UIService getUiServices() {
		return uiServices;
	}

	public void setUiServices(UIService uiServices) {
		this.uiServices = uiServices;
	}

}
