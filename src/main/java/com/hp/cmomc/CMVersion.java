/*
 * Reports version and build details of this client library by delegating each getter to BuildInfo,
 * except the component name, which is a fixed string here. main prints these values as aligned
 * label and value lines between blank lines.
 */
package com.hp.cmomc;

/**
 * Version description of the Composite Model Java Client API
 */
public class CMVersion {
    private static final String componentName = "Java Client API";

    public static String getProductName(){
        return BuildInfo.getProductName();
    }
    public static String getComponentName(){
        return componentName;
    }

    /**
     * Alias of getVersion, returning the same BuildInfo value.
     */
    public static String getReleaseVersion() {
        return getVersion();
    }
    public static String getVersion(){
        return BuildInfo.getVersion();
    }
    public static String getPatchName(){
        return BuildInfo.getPatchName();
    }

    public static String getBuildBy(){
        return BuildInfo.getBuildBy();
    }
    public static String getBuildDate(){
        return BuildInfo.getBuildDate();
    }
    public static String getBuildJavac(){
        return BuildInfo.getBuildJavac();
    }

    public static String getBuildJDKPath(){
        return BuildInfo.getBuildJDKPath();
    }
    public static String getBuildJDKVersion(){
        return BuildInfo.getBuildJDKVersion();
    }
    public static String getBuildView(){
        return BuildInfo.getBuildView();
    }
    public static String getBuildLabel(){
        return BuildInfo.getBuildLabel();
    }
    public static String getBuildHost(){
        return BuildInfo.getBuildHost();
    }

    /**
     * Prints one labelled line for each getter except getReleaseVersion, which would repeat the
     * Version line; args are ignored.
     */
    public static void main(String[] args) {
        System.out.println("");
        System.out.println("  Product Name    : " + getProductName());
        System.out.println("  Component Name  : " + getComponentName());
        System.out.println("  Version         : " + getVersion());
        System.out.println("  Patch Name      : " + getPatchName());
        System.out.println("  Build By        : " + getBuildBy());
        System.out.println("  Build Date      : " + getBuildDate());
        System.out.println("  Build Javac     : " + getBuildJavac());
        System.out.println("  JDK Path        : " + getBuildJDKPath());
        System.out.println("  JDK Version     : " + getBuildJDKVersion());
        System.out.println("  View Name       : " + getBuildView());
        System.out.println("  Build Label     : " + getBuildLabel());
        System.out.println("  Host Name       : " + getBuildHost());
        System.out.println("");
    }
}
