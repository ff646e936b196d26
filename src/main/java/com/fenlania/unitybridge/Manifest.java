/*
 * Exposes one permission name as a compile-time string constant.
 */
package com.fenlania.unitybridge;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.example.surveyapp.permission.C2D_MESSAGE";
  }
}
