package com.fenrovo.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  public static final class permission {
    /**
     * Generated string for the app's own cloud-to-device messaging permission.
     */
    public static final String C2D_MESSAGE = "com.fenrovo.android.permission.C2D_MESSAGE";
  }
}
