/*
 * Wraps text as SQL and returns an unchanged copy from toString.
 */
package com.hp.cmomc;

public class CMSQLString {

    String sqlString;
    public CMSQLString(String str) {
	sqlString = new String(str);
    }
    public String toString() {
	return sqlString;
    }
}
