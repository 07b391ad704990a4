package net.velsatro.jw;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  /**
   * Holds the app's C2D_MESSAGE permission name as a constant.
   */
  public static final class permission {
    public static final String C2D_MESSAGE="net.allinone.jwallinone.permission.C2D_MESSAGE";
  }
}
