/*
 * Declares an empty package-private class with no fields, constructors or methods.
 */
package com.hp.cmomc;

class CMScope$1 {
}
