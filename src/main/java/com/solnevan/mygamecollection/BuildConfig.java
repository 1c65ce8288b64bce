package com.solnevan.mygamecollection;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.solnevan.mygamecollection";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 31;
  public static final String VERSION_NAME = "2.0.42";
  public static final String TAPTAP_CLIENT_ID = "YOUR_TAPTAP_CLIENT_ID";
  public static final String TAPTAP_CLIENT_TOKEN = "YOUR_TAPTAP_CLIENT_TOKEN";
  public static final String TAPTAP_REGION = "CN";
  public static final String TAPTAP_CLIENT_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAsdqbRUp2bqQPW+ie7CsMgZqS49XwmV+4yYUXrPO8wx9AMSr33Uss/wUS7FbwNAP9LAx0iVUJznrtYU/bf6mcr7R2+J/w0B8dLu4MheuA6H/mbSu6C1i8+pi/phxURCFXDLfBz1PKvnS9GpK4iwGFf/lQtDWcduVwfaFiCn85BY22U6+JhyeSWFKwDpVg0vbbO64TII6UoZpIDNBZ9+fwkc4v+bhgqlB/Jn6N9DnPX6u3c9pefHgv3SvIwzT04ZrU81vN4NInLHrBLtgwUDXl9CY351JFUjMsbe1nU99npyWmpY44yxfLHzqy8FSDImiOWDfk5uA6SM1oG3p7Afdg5QIDAQAB";
  public static final String REWARD_VIDEO_SPACE_ID = "";
}
