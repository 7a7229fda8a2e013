package com.hp.cmomc;

import java.util.EventObject;

/**
 * Extension of EventObject which is associated with CM Events
 * TODO: Can this be made so the database can pass these handlers
 * to the stub listener.
 */
public class CMEvent extends EventObject {

    CMInstance eventInstance;
    CMInstance criteriaInstance;

    CMEvent(Object source, CMInstance event, CMInstance criteria) {
	super(source);
	this.eventInstance = event;
	this.criteriaInstance = criteria;
    }

    public CMInstance getEventInstance() {
	return eventInstance;
    }

    public CMInstance getCriteriaInstance() {
	return criteriaInstance;
    }

    public String getEventDescription() {
	// Throws ClassCastException if the stored "description" is not a String.
	String description = 
	    (String)eventInstance.getPropertyValue("description");
	return description;
    }

    public String getCriteriaId() {
	return criteriaInstance.getId();
    }

}
