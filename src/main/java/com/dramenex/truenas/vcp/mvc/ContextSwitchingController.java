/*
 * Exposes one POST endpoint, /context/create, which hands the raw message string to the injected
 * service so it can change the current storage array. It then replies with a fixed
 * acknowledgement.
 */
package com.dramenex.truenas.vcp.mvc;

import com.dramenex.truenas.vcp.service.ContextSwitchService;
import com.dramenex.truenas.vcp.service.impl.DatastoreServiceImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/context")
public class ContextSwitchingController {

	private ContextSwitchService _service;

	/**
	 * Entries from this controller are logged under the DatastoreServiceImpl category, not under
	 * this class.
	 */
	private static final Log _logger = LogFactory.getLog(DatastoreServiceImpl.class);

	/**
	 * Spring supplies the bean named "contextSwitchService"; this is the only constructor, so the
	 * service is always set.
	 */
	@Autowired
	public ContextSwitchingController(@Qualifier("contextSwitchService") ContextSwitchService service) {
		this._service = service;
	}

	/**
	 * Changes the current storage array using the information in the request.
	 * @param message storage array information
	 *
	 * @return a fixed acknowledgement string
	 */
	@RequestMapping(method = RequestMethod.POST, value = "/create")
	@ResponseBody
	public String changeStorageArray(String message) {
		_logger.debug("In context swithched: " + message);
		// This class has no exception handler, so any exception from changeStorage propagates out
		// of the request, and the acknowledgement is not returned.
		_service.changeStorage(message);
		return "retured";
	}

}
