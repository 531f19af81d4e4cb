package com.dramenex.truenas.vcp.mvc;

import com.google.gson.Gson;
import com.dramenex.truenas.vcp.dto.SnapshotDatasetInputDTO;
import com.dramenex.truenas.vcp.dto.SnapshotInputDTO;
import com.dramenex.truenas.vcp.dto.SnapshotOutputDTO;
import com.dramenex.truenas.vcp.service.SnapshotService;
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
 * Spring MVC controller under /snapshots; each handler resolves the current storage array and
 * delegates to SnapshotService.
 */
@Controller
@RequestMapping("/snapshots")
public class SnapshotServiceController {

	private static final Log _logger = LogFactory.getLog(SnapshotServiceController.class);
	private final SnapshotService _service;

	@Autowired
	public SnapshotServiceController(
			@Qualifier("snapshotService") SnapshotService service) {
		this._service = service;
	}
	
	/**
	 * Leaves the service null, so every handler on such an instance fails with
	 * NullPointerException, reported as a 500.
	 */
	public SnapshotServiceController(){
		this._service = null;
	}

	/**
	 * For all snapshot GET service call
	 * 
	 * @return JSON of the {@see SnapshotOutputDTO} list
	 * @throws Exception
	 */
	@RequestMapping(method = RequestMethod.GET)
	@ResponseBody
	public String getAll(String message) throws Exception {
		StorageArray storageArray = StorageArrayUtil.getStorageArray();
		List<SnapshotOutputDTO> snapshots = _service.getSnapshots(storageArray);
		return VCPUtilities.createJson(snapshots);
	}

	/**
	 * Create a Snapshot to a STORAGE ARRAY
	 * 
	 * @return a {@see SnapshotOutputDTO}
	 * @throws Exception
	 */

	@RequestMapping(method = RequestMethod.POST, value = "/create")
	@ResponseBody
	public SnapshotOutputDTO create(String message) throws Exception {
		StorageArray storageArray = StorageArrayUtil.getStorageArray();
		Gson gson = new Gson();
		// A null or empty message makes Gson return null, which goes to the service unchanged.
		SnapshotInputDTO snapshotInputDTO = gson.fromJson(message, SnapshotInputDTO.class);
		return _service.createSnapshot(storageArray,snapshotInputDTO);
	}
	
	/**
	 * Delete a Snapshot from a STORAGE ARRAY
	 * 
	 * @return a boolean result of the delete operation
	 * @see SnapshotService#deleteSnapshot(StorageArray, SnapshotDatasetInputDTO)
	 * @throws Exception
	 */
	@RequestMapping(value="/delete",method = RequestMethod.POST)
	@ResponseBody
	public boolean delete(@RequestParam(value = "id") String snapshotId) throws Exception {
		StorageArray storageArray = StorageArrayUtil.getStorageArray();	
		SnapshotDatasetInputDTO datasetInputDTO = new SnapshotDatasetInputDTO();
		// The id stays a string here, unlike periodic task deletion, which parses it to a long.
		datasetInputDTO.setId(snapshotId);
		return _service.deleteSnapshot(storageArray, datasetInputDTO);
	}
	
	/**
	 * Revert a Snapshot on a STORAGE ARRAY
	 * 
	 * @return a boolean result of the revert operation
	 * @see SnapshotService#revertSnapshot(StorageArray, SnapshotDatasetInputDTO)
	 * @throws Exception
	 */
	@RequestMapping(value="/revert",method = RequestMethod.POST)
	@ResponseBody
	public boolean revert(@RequestParam(value = "dataset") String dataset,
			@RequestParam(value = "name") String snapshotName) throws Exception {
		StorageArray storageArray = StorageArrayUtil.getStorageArray();	
		SnapshotDatasetInputDTO datasetInputDTO = new SnapshotDatasetInputDTO();
		// Revert is addressed by dataset and snapshot name, not by id; both parameters are
		// required, so Spring rejects a request missing either before this runs.
		datasetInputDTO.setDataset(dataset);
		datasetInputDTO.setName(snapshotName);
		// The value returned is the revert result.
		return _service.revertSnapshot(storageArray, datasetInputDTO);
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
		_logger.error("Snapshot request failed", ex);
		return errorMap;
	}
	
}
