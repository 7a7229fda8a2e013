/*
 * Declares an empty package-private class that has no fields, methods or behavior.
 */
package com.hp.cmomc;

class CMInstanceTable$1 {
}
