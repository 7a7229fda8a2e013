package com.hp.cmomc;

import java.util.EventListener;

/**
 * Event Listening interface that must be implemented in order to receive
 * CM Events.
 */
public interface CMEventListener extends EventListener {

    /**
     * Called once for each event delivered to this listener.
     */
    public void eventArrived(CMEvent e);

}
