package com.hp.cmomc;

import java.util.EventObject;

/**
 * CMIC scope events.
 *
 */
public class CMScopeEvent extends EventObject {
    /**
     * Returns an event of the specified scope.
     *
     *  @param s A CMScope object that all CMCI libraries use to specify
     *             the <I>where</I> portion of data collection (local node,
     *             a specific node or nodes on the network, or all
     *             known nodes.)
     */
    public CMScopeEvent(CMScope s) {
        // The scope becomes the event source, returned by getSource.
        super(s);
    }
}
