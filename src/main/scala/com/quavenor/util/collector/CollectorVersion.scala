/*
 * Models collector versions written as major.minor-build, with parsing, ordering and zero-padded
 * forms, and chooses which installer kinds belong to a version. InstallerType compares a version
 * against the two cutoff versions held in CollectorVersion to pick one of three nested installer
 * lists. CollectorVersion.apply parses text, and a SNAPSHOT or unknown build ranks below numbered
 * builds. toPaddedString and fromPaddedString convert to and from a fixed-width form, with build 0
 * standing for SNAPSHOT.
 */
package com.quavenor.util.collector

import com.quavenor.util.log.Logging

object InstallerType extends Enumeration with Logging {
  type InstallerType = Value
  val CollectorLinux64Script, CollectorLinuxAarch64Script, CollectorLinux32Script, CollectorMacOS, CollectorSolaris32,
  CollectorWindows32, CollectorWindows64, CollectorRpm64, CollectorRpmAarch64, CollectorDebian64, CollectorDebianArm64, CollectorGenericTar,
  CSEWindowsSensor,
  SumoNetworkSensorCentos7, SumoNetworkSensorCentos8, SumoNetworkSensorUbuntu18, SumoNetworkSensorUbuntu20 = Value

  val CSEVersionPropertyPattern: String = "cse.downloads.version.property.%s"

  val currentInstallers = List(CollectorLinux64Script, CollectorDebian64, CollectorRpm64, CollectorWindows32, CollectorWindows64, CollectorMacOS,
    CollectorGenericTar)

  val armInstallers = List(CollectorLinuxAarch64Script, CollectorRpmAarch64, CollectorDebianArm64)

  val cseInstallers = List(CSEWindowsSensor,
    SumoNetworkSensorUbuntu18, SumoNetworkSensorUbuntu20,
    SumoNetworkSensorCentos7, SumoNetworkSensorCentos8)

  /**
   * Each list is built by prepending to the one before, so allInstallers contains
   * installersTillLinux32Support, which contains currentInstallers; the arm and CSE lists are in
   * none of them.
   */
  val installersTillLinux32Support: List[InstallerType] = CollectorLinux32Script :: currentInstallers

  val allInstallers: List[InstallerType] = CollectorSolaris32 :: installersTillLinux32Support

  val cseVersionPattern = "(\\d+)\\.(\\d+)\\.(\\d+)".r

  /**
   * Takes the first three dot-separated numbers anywhere in the text, so "sensor 1.2.345-x" gives
   * CollectorVersion(1, 2, "345"), with the third number kept as the build string.
   */
  def getCollectorVersionFromSensorVersion(versionString: String): Option[CollectorVersion] = {
    cseVersionPattern.findFirstMatchIn(versionString) match {
      case Some(matchResults) => Some(CollectorVersion(matchResults.group(1).toInt, matchResults.group(2).toInt, matchResults.group(3)))
      // A non-matching string is logged and yields None rather than throwing.
      case None => error(s"The download version is invalid ($versionString).")
        None
    }
  }

  /**
   * The cutoffs are strict, so 19.248-1 gets currentInstallers, 19.200-5 also gets the Linux32
   * script, and 19.182-9999 itself gets allInstallers.
   */
  def getInstallersForCollectorVersion(version: CollectorVersion): List[InstallerType] = {
    if (version > CollectorVersion.MaxVersionForLinux32Support) {
      currentInstallers
    } else if (version > CollectorVersion.MaxVersionForJRELessThan8) {
      installersTillLinux32Support
    } else {
      allInstallers
    }
  }
}

case class CollectorVersion(major: Int, minor: Int, build: String) extends Ordered[CollectorVersion] {

  import CollectorVersion._

  def isSnapshot: Boolean = {
    "SNAPSHOT".equalsIgnoreCase(build)
  }

  def manifestDownloadPath = s"collector/$toString/collectorBuild.json"

  override def toString: String = {
    if (build == CollectorVersion.UnknownBuild) ""
    else s"$major.$minor-$build"
  }

  /**
   * For example, 19.245-12 becomes "00019.00245-0000000012", and a SNAPSHOT build pads as zero.
   */
  def toPaddedString: String = {
    if (build == CollectorVersion.UnknownBuild) ""
    else {
      val numericBuild = if (isSnapshot) 0 else build.toInt
      f"$major%05d.$minor%05d-$numericBuild%010d"
    }
  }

  // snapshot and unknown builds rank below any numbered build
  override def compare(that: CollectorVersion): Int = {
    val majorDiff = this.major - that.major
    if (majorDiff != 0) {
      return majorDiff
    }

    val minorDiff = this.minor - that.minor
    if (minorDiff != 0) {
      return minorDiff
    }

    // SNAPSHOT in any case and the unknown build both map to -1, so at the same major.minor they
    // compare equal to each other and below build 0.
    val thisBuild = if (!this.build.toLowerCase().equals("snapshot")) {
      if (this.build.equals(UnknownBuild)) -1 else this.build.toInt
    } else -1
    val thatBuild = if (!that.build.toLowerCase().equals("snapshot")) {
      if (that.build.equals(UnknownBuild)) -1 else that.build.toInt
    } else -1

    java.lang.Integer.compare(thisBuild, thatBuild)
  }
}

object CollectorVersion {
  val Pattern = "(\\d+)\\.(\\d+)-(.*)".r

  val UnknownBuild = "unknown"
  val UnknownVersion = "UNKNOWN"
  val VersionPropertyName = "collector.downloads.version"
  val AvailableVersionsPropertyName = "collector.available.versions"
  val MinimumUpgradableVersionPropertyName = "collector.upgrade.baseline.version"

  val MaxVersionForJRELessThan8 = CollectorVersion("19.182-9999")
  val MaxVersionForLinux32Support = CollectorVersion("19.247-9999")

  /**
   * Its -1 major ranks it below any version with a non-negative major, and toString renders it as
   * "".
   */
  val Unknown = new CollectorVersion(-1, -1, UnknownBuild)

  def apply(version: String): CollectorVersion = {
    version match {
      case Pattern(major, minor, build) =>
        // toInt runs only to reject non-numeric builds; the original string is stored, so "007"
        // keeps its zeros in toString but compares as 7.
        if (build.toLowerCase != "snapshot") {
          try {build.toInt}
          catch {
            case e: Exception => throw new IllegalArgumentException(s"version $version build has to be a number or SNAPSHOT")
          }
        }
        CollectorVersion(major.toInt, minor.toInt, build)
      // Only the empty string or exact "UNKNOWN" maps to Unknown; other non-matching text such as
      // "19.2" throws.
      case _ => if (version == "" || version == null || version == UnknownVersion) 
        CollectorVersion.Unknown
      else 
        throw new IllegalArgumentException(s"'$version' does not conform to major.minor-build format")
    }
  }

  def fromPaddedString(version: String): CollectorVersion = {
    version match {
      case Pattern(major, minor, build) =>
        val numericBuild = build.toInt
        // "00019.00245-0000000012" reads back as (19, 245, "12"), and build 0 becomes SNAPSHOT,
        // undoing toPaddedString; a non-numeric build makes toInt throw.
        CollectorVersion(major.toInt, minor.toInt, if (numericBuild == 0) "SNAPSHOT" else numericBuild.toString)
      case _ => if (version == "" || version == null || version == UnknownVersion)
        CollectorVersion.Unknown
      else
        throw new IllegalArgumentException(s"'$version' does not conform to major.minor-build format")
    }
  }
}
