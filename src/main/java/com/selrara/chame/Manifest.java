package com.selrara.chame;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  /**
   * Generated from the manifest. The JPush permission name embeds the application id
   * com.selrara.chame.
   */
  public static final class permission {
    public static final String JPUSH_MESSAGE="com.selrara.chame.permission.JPUSH_MESSAGE";
  }
}
