/*
 * Holds the app's custom permission names as string constants.
 */
package com.weltario.miaomubao;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.weltario.miaomubao.permission.C2D_MESSAGE";
    public static final String MIPUSH_RECEIVE = "com.weltario.miaomubao.permission.MIPUSH_RECEIVE";
  }
}
