/*
 * Callback through which an implementer receives one untyped result object.
 */
package com.galmelio.AppManagement;

	public interface ResponseFromServer{
		public void ReceivedResponseFromServer(Object itemToReturn);
	}
