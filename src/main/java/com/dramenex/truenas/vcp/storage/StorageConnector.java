package com.dramenex.truenas.vcp.storage;

import com.dramenex.truenas.vcp.exception.StorageException;
import com.dramenex.truenas.vcp.to.StorageArray;

import java.util.Map;

/**
 * Unified interface for storage communication.
 * Supports both JSON-RPC method calls and CRUD queries.
 */
public interface StorageConnector {

	/**
	 * Calls a JSON-RPC method on the storage array.
	 *
	 * @param storage      the storage array
	 * @param method       the JSON-RPC method name
	 * @param params       the method parameters (can be null for no-arg methods)
	 * @param responseType the expected response type
	 * @param <T>          the response type
	 * @return the response object
	 * @throws StorageException if the call fails
	 */
	<T> T call(StorageArray storage, String method, Object params, Class<T> responseType)
			throws StorageException;

	/**
	 * Queries records from the storage array using CRUD-style filters.
	 *
	 * @param storage      the storage array
	 * @param method       the query method name (e.g., "pool.query")
	 * @param filters      the filter array for the query
	 * @param options      the query options (limit, offset, etc.) - can be null
	 * @param responseType the expected response type
	 * @param <T>          the response type
	 * @return the query response
	 * @throws StorageException if the query fails
	 */
	<T> T query(StorageArray storage, String method, Object[][] filters,
				Map<String, Object> options, Class<T> responseType) throws StorageException;

	/**
	 * Tests the connection to a storage array by authenticating but not performing
	 * any queries.
	 *
	 * @param storage the storage array to test
	 * @throws StorageException if authentication fails or connection cannot be established
	 */
	void testConnection(StorageArray storage) throws StorageException;
}
