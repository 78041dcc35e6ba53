package com.galmelio.AppManagement;

/**
 * Callback fired as a request is sent; arguments vary by caller.
 */
public interface onSendingRequestListener {
    /**
     * Called when a request is being sent.
     *
     * @param args the request params
     */
    void onSendingRequest(Object... args);
}
