package com.dramenex.truenas.vcp.mvc;

import com.google.gson.Gson;
import com.dramenex.truenas.vcp.dto.AssociatedTargetToExtentDTO;
import com.dramenex.truenas.vcp.dto.ExtentInputDTO;
import com.dramenex.truenas.vcp.dto.TargetInputDTO;
import com.dramenex.truenas.vcp.dto.ZvolInputDTO;
import com.dramenex.truenas.vcp.service.IscsiService;
import com.dramenex.truenas.vcp.to.HostInitiator;
import com.dramenex.truenas.vcp.to.Portal;
import com.dramenex.truenas.vcp.util.StorageArrayUtil;
import com.dramenex.truenas.vcp.util.VCPUtilities;
import com.dramenex.truenas.vcp.to.StorageArray;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Spring MVC controller under /iscsi for portals, initiators, zvols, targets, extents and
 * target-extent links. Every handler first resolves the current storage array through
 * StorageArrayUtil, then delegates to IscsiService.
 */
@Controller
@RequestMapping("/iscsi")
public class IscsiController {

	private static final Logger _logger = LogManager.getLogger(IscsiController.class);

	private final IscsiService _service;

	@Autowired
	public IscsiController(@Qualifier("iscsiService") IscsiService service) {
		this._service = service;
	}
	
	/**
	 * Leaves the service null, so any handler on an instance built this way throws
	 * NullPointerException, which handleException reports as a 500.
	 */
	public IscsiController(){
		this._service =null;
	}

	/**
	 * For all portal GET service call
	 * 
	 * @return JSON of the {@see com.dramenex.truenas.vcp.to.Portal} array
	 * @throws Exception
	 */
	@RequestMapping(value = "/portal", method = RequestMethod.GET)
	@ResponseBody
	public String getPortal(String message) throws Exception {
		StorageArray storageArray = StorageArrayUtil.getStorageArray();
		Portal[] portals = _service.getPortal(storageArray);
		return VCPUtilities.createJson(portals);
	}

	/**
	 * For all initiator GET service call
	 * 
	 * @return JSON of the {@see com.dramenex.truenas.vcp.to.HostInitiator} array
	 * @throws Exception
	 */
	@RequestMapping(value = "/initiator", method = RequestMethod.GET)
	@ResponseBody
	public String getInitiator(String message) throws Exception {
		StorageArray storageArray = StorageArrayUtil.getStorageArray();
		HostInitiator[] initiators = _service.getInitiators(storageArray);
		return VCPUtilities.createJson(initiators);
	}


	//ZVOL START
	/**
	 * For all Zvol GET service call
	 * 
	 * @return JSON of the ZvolInputDTO list
	 * @throws Exception
	 */
	@RequestMapping(value = "/zvol", method = RequestMethod.GET)
	@ResponseBody
	public String getAll(String message) throws Exception {
		StorageArray storageArray = StorageArrayUtil.getStorageArray();
		List<ZvolInputDTO> zvols = _service.getZVols(storageArray);
		return VCPUtilities.createJson(zvols);
	}

	/**
	 * Create a Zvol to a STORAGE ARRAY
	 * 
	 * @return a {@see com.dramenex.truenas.vcp.dto.ZvolInputDTO }
	 * @throws Exception
	 */

	@RequestMapping(method = RequestMethod.POST, value = "/zvol/create")
	@ResponseBody
	public ZvolInputDTO create(String message) throws Exception {
		StorageArray storageArray = StorageArrayUtil.getStorageArray();
		Gson gson = new Gson();
		// Gson yields null for a null or empty message, so the service then receives a null DTO;
		// malformed JSON throws and becomes a 500.
		ZvolInputDTO ZvolParams = gson.fromJson(message, ZvolInputDTO.class);
		// The DTO itself is the response body, converted by Spring, unlike the GET handlers that
		// build JSON with VCPUtilities.
		return _service.createZVol(storageArray, ZvolParams);
	}

	/**
	 * Update a Zvol to a STORAGE ARRAY
	 * 
	 * @return the update result as text, or null if not updated
	 * @see IscsiService#updateZVol(StorageArray, ZvolInputDTO)
	 * @throws Exception
	 */
	@RequestMapping(method = RequestMethod.POST, value = "/zvol/update")
	@ResponseBody
	public String update(String message) throws Exception {
		StorageArray storageArray = StorageArrayUtil.getStorageArray();
		Gson gson = new Gson();
		ZvolInputDTO ZvolParams = gson.fromJson(message, ZvolInputDTO.class);
		boolean isUpdate = _service.updateZVol(storageArray, ZvolParams);
		if (!isUpdate) {
			// A failed update gives a null body rather than "false"; success gives " true" with a
			// leading space.
			return null;
		}
		return " " + isUpdate;
	}

	/**
	 * Delete a Zvol from a STORAGE ARRAY
	 * 
	 * @return the delete result as text, or null if not deleted
	 * @see IscsiService#deleteZVol(StorageArray, ZvolInputDTO)
	 * @throws Exception
	 */
	@RequestMapping(value = "/zvol/delete", method = RequestMethod.POST)
	@ResponseBody
	public String delete(
			@RequestParam(value = "id") String zvolName) throws Exception {
		StorageArray storageArray = StorageArrayUtil.getStorageArray();
		ZvolInputDTO ZvolParams=new ZvolInputDTO();
		// The id must be a device path, e.g. "/dev/zvol/tank/vols/vm1" gives name "vm1" and volume
		// "tank/vols".
		String[] tockens=zvolName.split("/");
		ZvolParams.setName(tockens[tockens.length-1]);
		// An id without "/dev/zvol/", or without a further slash after it, throws here and is
		// reported as a 500.
		String volume=zvolName.split("/dev/zvol/")[1];		
		volume=volume.substring(0,volume.lastIndexOf("/"));		
		ZvolParams.setVolume(volume);
		
		boolean isdelete = _service.deleteZVol(storageArray, ZvolParams);
		if (!isdelete) {
			return null;
		}
		// Success gives "true"; failure gives a null body, as in update.
		return "" + isdelete;
	}
	
	
	//TARGET start 
	/**
	 * For all TARGET GET service call
	 * 
	 * @return JSON of the TargetInputDTO list
	 * @throws Exception
	 */
	@RequestMapping(value = "/target", method = RequestMethod.GET)
	@ResponseBody
	public String getAllTarget(String message) throws Exception {
		StorageArray storageArray = StorageArrayUtil.getStorageArray();
		List<TargetInputDTO> targets = _service.getTargets(storageArray);
		return VCPUtilities.createJson(targets);
	}
	
	
	/**
	 * Create a TARGET to a STORAGE ARRAY
	 * 
	 * @return "True" if created, else an empty string
	 * @throws Exception
	 */
	@RequestMapping(method = RequestMethod.POST, value = "/target/create")
	@ResponseBody
	public String targetCreate(String message) throws Exception {
		StorageArray storageArray = StorageArrayUtil.getStorageArray();
		Gson gson = new Gson();
		TargetInputDTO TargetParams = gson.fromJson(message, TargetInputDTO.class);
		TargetInputDTO result = _service.createTarget(storageArray, TargetParams);
		// Only a null result from the service counts as failure; the body is "True" or an empty
		// string, never "False".
		if (result != null) {
			return "True";
		}

		return "";
	}
	/**
	 * Update a TARGET to a STORAGE ARRAY
	 * 
	 * @return "True" if updated, else an empty string
	 * @see IscsiService#updateTarget(StorageArray, TargetInputDTO)
	 * @throws Exception
	 */
	@RequestMapping(method = RequestMethod.POST, value = "/target/update")
	@ResponseBody
	public String targetUpdate(String message) throws Exception {
		StorageArray storageArray = StorageArrayUtil.getStorageArray();
		Gson gson = new Gson();
		TargetInputDTO TargetParams = gson.fromJson(message, TargetInputDTO.class);
		TargetInputDTO result = _service.updateTarget(storageArray, TargetParams);
		if (result != null) {
			return "True";
		}

		return "";
	}
	/**
	 * Delete a TARGET from a STORAGE ARRAY
	 * 
	 * @return a boolean result of the delete operation
	 * @see IscsiService#deleteTarget(StorageArray, TargetInputDTO)
	 * @throws Exception
	 */
	@RequestMapping(method = RequestMethod.POST, value = "/target/delete")
	@ResponseBody
	public boolean targetDelete(
			@RequestParam(value = "id") long id) throws Exception {
		// The id is bound as a long, so a non-numeric id is rejected before this method runs; it
		// is passed on as its decimal string.
		StorageArray storageArray = StorageArrayUtil.getStorageArray();
		TargetInputDTO TargetParams=new TargetInputDTO();
		TargetParams.setId(String.valueOf(id));
		return _service.deleteTarget(storageArray, TargetParams);
	}	
	
	// Extent start 
		/**
		 * For all EXTENT GET service call
		 * 
		 * @return JSON of the ExtentInputDTO list
		 * @throws Exception
		 */
		@RequestMapping(value = "/extent", method = RequestMethod.GET)
		@ResponseBody
		public String getAllExtent(String message) throws Exception {
			StorageArray storageArray = StorageArrayUtil.getStorageArray();
			List<ExtentInputDTO> extents = _service.getExtents(storageArray);
			return VCPUtilities.createJson(extents);
		}
		
		
		/**
		 * Create an EXTENT to a STORAGE ARRAY
		 * 
		 * @return "True" if created, else an empty string
		 * @throws Exception
		 */
		@RequestMapping(method = RequestMethod.POST, value = "/extent/create")
		@ResponseBody
		public String extentCreate(String message) throws Exception {
			StorageArray storageArray = StorageArrayUtil.getStorageArray();
			Gson gson = new Gson();
			ExtentInputDTO ExtentParams = gson.fromJson(message, ExtentInputDTO.class);
			ExtentInputDTO result = _service.createExtent(storageArray, ExtentParams);
			if (result != null) {
				return "True";
			}

			return "";
		}
		/**
		 * Update an EXTENT to a STORAGE ARRAY
		 * 
		 * @return "True" if updated, else an empty string
		 * @see IscsiService#updateExtent(StorageArray, ExtentInputDTO)
		 * @throws Exception
		 */
		@RequestMapping(method = RequestMethod.POST, value = "/extent/update")
		@ResponseBody
		public String extentUpdate(String message) throws Exception {
			StorageArray storageArray = StorageArrayUtil.getStorageArray();
			Gson gson = new Gson();
			ExtentInputDTO ExtentParams = gson.fromJson(message, ExtentInputDTO.class);
			ExtentInputDTO result = _service.updateExtent(storageArray, ExtentParams);
			// Same contract as extentCreate with the test inverted: null gives an empty string,
			// anything else "True".
			if (result == null) {
				return "";
			}
			return "True";
		}
		/**
		 * Delete an EXTENT from a STORAGE ARRAY
		 * 
		 * @return a boolean result of the delete operation
		 * @see IscsiService#deleteExtent(StorageArray, ExtentInputDTO)
		 * @throws Exception
		 */
		@RequestMapping(method = RequestMethod.POST, value = "/extent/delete")
		@ResponseBody
		public boolean extentDelete(
				@RequestParam(value = "id") String id) throws Exception {
			StorageArray storageArray = StorageArrayUtil.getStorageArray();
			ExtentInputDTO ExtentParams = new ExtentInputDTO();
			// The id is parsed, as targetDelete parses its id.
			ExtentParams.setId(Integer.parseInt(id));
			return _service.deleteExtent(storageArray, ExtentParams);
		}
		
		
		
		
		//targetExt start 
		
		
		/**
		 * For all TARGET-EXTENT association GET service call
		 * 
		 * @return JSON of the AssociatedTargetToExtentDTO list
		 * @throws Exception
		 */
		@RequestMapping(value = "/targetExt", method = RequestMethod.GET)
		@ResponseBody
		public String getAllTargetExt(String message) throws Exception {
			StorageArray storageArray = StorageArrayUtil.getStorageArray();
			List<AssociatedTargetToExtentDTO> targets = _service.getTargetExt(storageArray);
			return VCPUtilities.createJson(targets);
		}
		
		
		/**
		 * Create a TARGET-EXTENT association to a STORAGE ARRAY
		 * 
		 * @return "True" if created, else an empty string
		 * @throws Exception
		 */
		@RequestMapping(method = RequestMethod.POST, value = "/targetExt/create")
		@ResponseBody
		public String TargetExtCreate(String message) throws Exception {
			StorageArray storageArray = StorageArrayUtil.getStorageArray();
			Gson gson = new Gson();
			AssociatedTargetToExtentDTO TgtExtentParams = gson.fromJson(message, AssociatedTargetToExtentDTO.class);
			AssociatedTargetToExtentDTO result = _service.createTargetExt(storageArray, TgtExtentParams);
			if (result != null) {
				return "True";
			}

			return "";
		}
		/**
		 * Update a TARGET-EXTENT association to a STORAGE ARRAY
		 * 
		 * @return "True" if updated, else an empty string
		 * @see IscsiService#updateTargetExt(StorageArray, AssociatedTargetToExtentDTO)
		 * @throws Exception
		 */
		@RequestMapping(method = RequestMethod.POST, value = "/targetExt/update")
		@ResponseBody
		public String TargetExtUpdate(String message) throws Exception {
			StorageArray storageArray = StorageArrayUtil.getStorageArray();
			Gson gson = new Gson();
			AssociatedTargetToExtentDTO TgtExtentParams = gson.fromJson(message, AssociatedTargetToExtentDTO.class);
			AssociatedTargetToExtentDTO result = _service.updateTargetExt(storageArray, TgtExtentParams);
			if (result != null) {
				return "True";
			}

			return "";
		}
		/**
		 * Delete a TARGET-EXTENT association from a STORAGE ARRAY
		 * 
		 * @return a boolean result of the delete operation
		 * @see IscsiService#deleteTgtExtent(StorageArray, AssociatedTargetToExtentDTO)
		 * @throws Exception
		 */
		@RequestMapping(method = RequestMethod.POST, value = "/targetExt/delete")
		@ResponseBody
		public boolean TargetExtDelete(
				@RequestParam(value = "id") String id) throws Exception {
			StorageArray storageArray = StorageArrayUtil.getStorageArray();
			AssociatedTargetToExtentDTO TgtExtentParams=new AssociatedTargetToExtentDTO();
			TgtExtentParams.setId(Integer.parseInt(id));
			return _service.deleteTgtExtent(storageArray, TgtExtentParams);
		}
		
		
	/**
	 * Any exception from a handler here becomes a 500 with a map: key "message " (with a trailing
	 * space, so clients must match it exactly) and "cause" with the direct cause's message when
	 * there is one; the stack trace goes to the log alone.
	 */
	@ExceptionHandler(Exception.class)
	@ResponseBody
	public Map<String, String> handleException(Exception ex, HttpServletResponse response) {
		response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
		Map<String, String> errorMap = new HashMap<String, String>();
		errorMap.put("message ", ex.getMessage());
		if (ex.getCause() != null) {
			errorMap.put("cause", ex.getCause().getMessage());
		}
		_logger.error("iSCSI request failed", ex);
		return errorMap;
	}

}
