/*
 * Declares create, update, read and delete operations on a storage array at a given URL, each
 * returning the response as type T and failing with StorageException.
 */
package com.dramenex.vcp.storage;

import com.dramenex.vcp.entities.StorageArray;
import com.dramenex.vcp.exception.StorageException;

import java.util.Map;

public interface StorageConnector {

	/**
	 * The body sent has the same type T as the result that comes back.
	 */
	public<T> T create(StorageArray storage, String url, Class<T> cls,
			T jsonStr) throws StorageException;

	public<T> T update(StorageArray storage, String url, Class<T> cls,
			T jsonStr) throws StorageException;

	public<T> T  read(StorageArray storage, String url, Class<T> cls,Map<String, String> params) throws StorageException;
	
	public boolean delete(StorageArray storage, String url, Map<String, String> params) throws StorageException; 
}
