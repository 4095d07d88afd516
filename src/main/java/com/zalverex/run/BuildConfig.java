package com.zalverex.run;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
}
