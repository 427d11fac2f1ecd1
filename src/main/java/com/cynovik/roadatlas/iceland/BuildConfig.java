package com.cynovik.roadatlas.iceland;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final String PHONE = null;
}
