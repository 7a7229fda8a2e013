package com.hp.cmomc;

/**
  Thrown whenever an invoked method attempts to find an
  object ID and does not find the object.
  */
public
class CMObjectNotFoundException extends Exception {

public
CMObjectNotFoundException() {
    super();
    }

public
CMObjectNotFoundException(String exceptionMessage) {
    super(exceptionMessage);
    }


}
