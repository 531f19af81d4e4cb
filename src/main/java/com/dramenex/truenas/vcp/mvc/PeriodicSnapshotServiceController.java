package com.dramenex.truenas.vcp.mvc;

import com.google.gson.Gson;
import com.dramenex.truenas.vcp.dto.PeriodicSnapshotInputDTO;
import com.dramenex.truenas.vcp.dto.PeriodicSnapshotOutputDTO;
import com.dramenex.truenas.vcp.service.PeriodicSnapshotService;
import com.dramenex.truenas.vcp.util.StorageArrayUtil;
import com.dramenex.truenas.vcp.util.VCPUtilities;
import com.dramenex.truenas.vcp.to.StorageArray;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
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
 * Spring MVC controller under /task for periodic snapshot tasks; each handler resolves the current
 * storage array and delegates to PeriodicSnapshotService.
 */
@Controller
@RequestMapping("/task")
public class PeriodicSnapshotServiceController {

	private static final Log _logger = LogFactory.getLog(PeriodicSnapshotServiceController.class);
	private final PeriodicSnapshotService _service;

	@Autowired
	public PeriodicSnapshotServiceController(
			@Qualifier("periodicSnapshotService") PeriodicSnapshotService service) {
		this._service = service;
	}
	
	/**
	 * Leaves the service null, so every handler on such an instance fails with
	 * NullPointerException, reported as a 500.
	 */
	public PeriodicSnapshotServiceController() {
		this._service = null;
	}

	/**
	 * For all snapshot task GET service call
	 * 
	 * @return JSON of the {@see PeriodicSnapshotOutputDTO} list
	 * @throws Exception
	 */
	@RequestMapping(method = RequestMethod.GET)
	@ResponseBody
	public String getAll(String message) throws Exception {
		StorageArray storageArray = StorageArrayUtil.getStorageArray();
		List<PeriodicSnapshotOutputDTO> snapshots = _service.getPeriodicSnapshots(storageArray);
		return VCPUtilities.createJson(snapshots);
	}

	/**
	 * Create a Snapshot Task to a STORAGE ARRAY
	 * 
	 * @return a {@see PeriodicSnapshotInputDTO}
	 * @throws Exception
	 */

	@RequestMapping(method = RequestMethod.POST, value = "/create")
	@ResponseBody
	public PeriodicSnapshotInputDTO create(String message) throws Exception {
		StorageArray storageArray = StorageArrayUtil.getStorageArray();
		Gson gson = new Gson();
		// A null or empty message makes Gson return null, which is passed to the service as is.
		PeriodicSnapshotInputDTO snapshotDataset = gson.fromJson(message, PeriodicSnapshotInputDTO.class);
		return _service.createPeriodicSnapshot(storageArray,snapshotDataset);
	}
	
	/**
	 * Update a Snapshot Task to a STORAGE ARRAY
	 * 
	 * @return a boolean result of the update operation
	 * @see PeriodicSnapshotService#updatePeriodicSnapshot(StorageArray, PeriodicSnapshotOutputDTO)
	 * @throws Exception
	 */
	@RequestMapping(method = RequestMethod.POST, value = "/update")
	@ResponseBody
	public boolean update(String message) throws Exception {
		StorageArray storageArray = StorageArrayUtil.getStorageArray();
		Gson gson = new Gson();
		// Update parses the output DTO type, so the message must follow
		// PeriodicSnapshotOutputDTO's fields, not the input DTO used by create.
		PeriodicSnapshotOutputDTO snapshotDataset = gson.fromJson(message, PeriodicSnapshotOutputDTO.class);
		return _service.updatePeriodicSnapshot(storageArray,snapshotDataset);
	}
	
	/**
	 * Delete a Snapshot Task from a STORAGE ARRAY
	 * 
	 * @return a boolean result of the delete operation
	 * @see PeriodicSnapshotService#deletePeriodicSnapshot(StorageArray, PeriodicSnapshotOutputDTO)
	 * @throws Exception
	 */
	@RequestMapping(value="/delete",method = RequestMethod.POST)
	@ResponseBody
	public boolean delete(@RequestParam(value = "id") String snapshotId) throws Exception {
		StorageArray storageArray = StorageArrayUtil.getStorageArray();	
		PeriodicSnapshotOutputDTO datasetOutputDTO = new PeriodicSnapshotOutputDTO();
		// An empty or non-numeric id makes parseLong throw NumberFormatException, which
		// handleException turns into a 500.
		datasetOutputDTO.setId(Long.parseLong(snapshotId));
		return _service.deletePeriodicSnapshot(storageArray, datasetOutputDTO);
	}
	
	/**
	 * Same error map as the other controllers: status 500, keys "message " with a trailing space
	 * and optional "cause"; the stack trace goes to the log alone.
	 */
	@ExceptionHandler(Exception.class)
	@ResponseBody
	public Map<String, String> handleException(Exception ex, HttpServletResponse response) {
		response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
		Map<String, String> errorMap = new HashMap<String, String>();
		errorMap.put("message ", ex.getMessage());
		if(ex.getCause()!=null) {
			errorMap.put("cause", ex.getCause().getMessage());
		}
		_logger.error("Periodic snapshot task request failed", ex);
		return errorMap;
	}
	
}
