package com.dramenex.truenas.vcp.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * DTO class to hold a periodic snapshot task that exists on the storage array, so its id is set:
 * the result of a query and the input of an update or delete.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PeriodicSnapshotOutputDTO extends PeriodicSnapshotInputDTO {
}
