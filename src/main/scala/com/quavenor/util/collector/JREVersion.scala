/*
 * Parses and orders JRE version strings and maps OS properties to a fixed set of platform names.
 * JREVersion accepts either up to four numeric parts with an optional dash suffix or five dotted
 * parts, compares versions field by field, and prints each back in the shape it was parsed from.
 * MediaType's checks read the system properties again on every call.
 */
package com.quavenor.util.collector

/**
 * Constructs a new Java Runtime Environment (JRE) version object.
 *
 * @param major
 * @param minor
 * @param build
 * @param revision -- represent either Java 7 or 8 version
 * @param corettoRevision -- amazon version
 */
case class JREVersion(major: Int, minor: Int, build: Int, revision: Int = 0, corettoRevision: Int = 0) extends Ordered[JREVersion] {
  /**
   * Unknown prints as an empty string. A nonzero corettoRevision gives five dotted parts, and a
   * zero revision gives three parts. Any other value joins the revision with an underscore, so
   * JREVersion(1, 8, 0, 292) prints "1.8.0_292", which apply parses back to the same value.
   */
  override def toString: String = this match {
    case JREVersion.Unknown => ""
    case JREVersion(_, _, _, _, cr) if cr != 0 => s"${major}.${minor}.${build}.${revision}.${corettoRevision}"
    case JREVersion(_, _, _, 0, _) => s"${major}.${minor}.${build}"
    case _ => s"${major}.${minor}.${build}_${revision}"
  }

  /**
   * Returns the first nonzero field difference, taken from major down to corettoRevision. For
   * example, 1.8.0_292 against 1.8.0_302 gives -10, and Unknown's -1 fields sort it below any
   * parsed version.
   */
  override def compare(that: JREVersion): Int = {
    if (this.major - that.major != 0) this.major - that.major
    else if (this.minor - that.minor != 0) this.minor - that.minor
    else if (this.build - that.build != 0) this.build - that.build
    else if (this.revision - that.revision != 0) this.revision - that.revision
    else this.corettoRevision - that.corettoRevision
  }
}

object JREVersion {
  private val Pattern = """^(\d+)(?:\.(\d+))?(?:\.(\d+))?(?:(?:_|\.)(\d+))?(?:-.+)*$""".r
  private val NewJrePattern = """^(\d+)\.(\d+)\.(\d+)\.(\d+)\.(\d+)$""".r

  val Unknown = JREVersion(-1, -1, -1, -1)

  /**
   * Parsed once, when the object is first used. A java.version matching neither pattern makes
   * apply throw during that initialisation.
   */
  val Runtime: JREVersion = apply(System.getProperty("java.version"))

  @Deprecated val JREVersionPropertyName = "collector.java.version.available"

  /**
   * Constructs a new [[JREVersion]] by parsing a [[String]] of format `major.minor.build_revision`
   * or `major.minor.build.revision.corettoRevision`.
   *
   * @param version [[String]] representation of a [[JREVersion]].
   * @return a [[JREVersion]].
   */
  def apply(version: String): JREVersion = version match {
    // A suffix such as "-b09" or "-ea" is dropped, and missing parts are 0: "11.0.2" gets revision 0
    // and "21" is 21.0.0. Five-part strings fail this pattern and fall through to NewJrePattern.
    case Pattern(major, minor, build, revision) =>
      // Optional groups that did not match come back as null, which becomes 0.
      def part(digits: String) = if (digits == null) 0 else digits.toInt
      new JREVersion(major.toInt, part(minor), part(build), part(revision))
    case NewJrePattern(major, minor, build, revision, corettoRevision) =>
      new JREVersion(major.toInt, minor.toInt, build.toInt, revision.toInt, corettoRevision.toInt)
    // An empty string reaches this case because both patterns need a leading digit.
    case "" | null => Unknown
    case _ => throw new IllegalArgumentException(s"'$version' does not conform to " +
      "major.minor.build_revision/major.minor.build.revision.coretttoRevision")
  }
}

object MediaType extends Enumeration {
  type MediaType = Value

  val Linux64 = Value("linux64")
  val Linux32 = Value("linux32")
  val MacOS = Value("macos")
  val Solaris32 = Value("solaris32")
  val Windows = Value("windows")
  val Win64 = Value("win64")
  val Unknown = Value("unknown")
  val Linuxaarch64 = Value("linuxaarch64")
  val All = Value("all")

  def fromOSInformation(osName:String, osArch: String, osVersion: String): MediaType = {

    // Only the name is lowercased, and arch is matched as given. The aarch64 test must precede the
    // plain "64" test, since "aarch64" contains "64".
    osName.toLowerCase match {
      case name if name.contains("windows") =>
        osArch match {
          case arch if arch.contains("64") => MediaType.Win64
          case _ => MediaType.Windows
        }
      case name if name.contains("linux") =>
        osArch match {
          case arch if arch.contains("aarch64") => MediaType.Linuxaarch64
          case arch if arch.contains("64") => MediaType.Linux64
          case _ => MediaType.Linux32
        }
      case name if name.contains("sunos") => MediaType.Solaris32
      case name if name.contains("mac") => MediaType.MacOS
      case _ => MediaType.Unknown
    }
  }

  def fromName(name: String): MediaType = {
    // withName expects the lowercase labels, so "LINUX64" gives Linux64. An unmatched label or a
    // null name throws inside the try and yields Unknown.
    try MediaType.withName(name.toLowerCase) catch {
      // FIXME: Consider why we would ever return MediaType.Unknown
      case _: Exception => MediaType.Unknown
    }
  }

  def fromRuntime: MediaType = fromOSInformation(
    System.getProperty("os.name"), System.getProperty("os.arch"), System.getProperty("os.version"))

  def isWindows: Boolean = MediaType.fromRuntime == MediaType.Windows || MediaType.fromRuntime == MediaType.Win64

  def isMac: Boolean = MediaType.fromRuntime == MediaType.MacOS

  def isLinux: Boolean = MediaType.fromRuntime == MediaType.Linux64 ||
    MediaType.fromRuntime == MediaType.Linux32 ||
    MediaType.fromRuntime == MediaType.Linuxaarch64

  def isAarchLinux: Boolean = MediaType.fromRuntime == MediaType.Linuxaarch64

  def isSolaris: Boolean = MediaType.fromRuntime == MediaType.Solaris32

  def isUnix: Boolean = isMac || isLinux

  /**
   * MacOS counts as 64-bit whatever os.arch says.
   */
  def is64Bit: Boolean = MediaType.fromRuntime == MediaType.Win64 ||
    MediaType.fromRuntime == MediaType.MacOS ||
    MediaType.fromRuntime == MediaType.Linux64 ||
    MediaType.fromRuntime == MediaType.Linuxaarch64

  def isLegacyWindows: Boolean = {
    val property: String = System.getProperty("os.name")
    // String.matches needs the whole name to match, and (?i) ignores case, so "Windows XP" and
    // "Windows Server 2003" both qualify.
    Set("(?i)win.*2003.*", "(?i)win.*XP.*").exists(x => property.matches(x))
  }

}

object UpgradeFailedConstantString {

  val preCheckFailed = "Pre check failed"

}
