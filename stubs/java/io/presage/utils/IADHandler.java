/* Stand-in for the Ogury (Presage) ads SDK (not available here): ad lookup events. */
package io.presage.utils;

public interface IADHandler {

    void onAdFound();

    void onAdNotFound();

    void onAdClosed();
}
