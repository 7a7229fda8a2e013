package com.hp.cmomc;

import java.util.EventListener;

/**
 * A <I>CMScopeListener</I> allows you to specify a scope listener to register,
 * and it handles the data changed interface.
 *
 */
public interface CMScopeListener extends EventListener {
    /**
     * Used to notify a client when a scope has been modified.
     *
     * @param e The scope event describing the changed scope.
     */
    public void scopeChanged(CMScopeEvent e);
}
