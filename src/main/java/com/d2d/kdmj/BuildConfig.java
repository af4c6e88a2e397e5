package com.d2d.kdmj;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
