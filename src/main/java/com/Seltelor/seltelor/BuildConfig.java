package com.Seltelor.seltelor;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
