package com.hp.cmomc;

/**
   A CMObjectExistsException is thrown when an object
   with that name already exists.
 */
public
class CMObjectExistsException extends Exception {

public
CMObjectExistsException() {
    super();
    }

public
CMObjectExistsException(String exceptionMessage) {
    super(exceptionMessage);
    }
}
