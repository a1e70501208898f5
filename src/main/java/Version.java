/**
 * Holds build metadata as compile-time constants: Maven coordinates, version, source revision
 * details, build time and a dirty flag; the private constructor keeps the class from being
 * instantiated.
 */
public final class Version {
  public static final String MAVEN_GROUP = "hr.fer.grading";
  public static final String MAVEN_NAME = "junit-grading";
  public static final String VERSION = "0.4.0";
  public static final int GIT_REVISION = 91;
  public static final String GIT_SHA = "66437baf64b763d2c5fc2d6e4f59cf4e7748d038";
  public static final String GIT_DATE = "2022-02-05T11:54:27Z";
  public static final String GIT_BRANCH = "master";
  public static final String BUILD_DATE = "2022-02-05T11:54:35Z";
  public static final long BUILD_UNIX_TIME = 1644062075015L;
  public static final int DIRTY = 0;

  private Version() {}
}
