/*
 * Exercises the shared util types: hex identifiers and their parsing, object metadata stamped from
 * a replaceable clock, error-accumulating validation, level-checked logging, graph components and
 * module resources. Each test builds its own instances, so no state passes between them.
 */
package com.quavenor.util.types

import com.quavenor.util.graph.FastGraph
import com.quavenor.util.log.{ParametrizedLogging, SumoConsoleAppenderBuilder}
import com.quavenor.util.modules.{ModuleSet, ResourceFileSet}
import com.quavenor.util.time.ManuallyMovingTimeSource
import com.quavenor.util.validation.ValidationNel._
import com.quavenor.util.validation.{Failure, Success, ValidationNel}
import com.quavenor.util.fields.FieldsConstants
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class TypesJobsTest {
  @Test def idsFormatAndParse(): Unit = {
    // Ids print as sixteen upper-case hex digits, zero-padded, and parsing accepts lower case.
    assertEquals("00000000000000FF", CustomerId(255).toString)
    assertEquals(CustomerId(255), CustomerId("ff"))
    assertEquals(CustomerId(-2), CustomerId(CustomerId(-2).hexString))
    // Sixteen F digits read as the 64-bit pattern of -1, so negative ids round-trip through hex.
    assertEquals(ObjectId(-1), ObjectId("FFFFFFFFFFFFFFFF"))
    assertEquals(UserId(16), UserId(UserId(16).toString))
    // Seventeen digits exceed a 64-bit id and are refused.
    assertThrows(classOf[IllegalArgumentException], () => UserId("1" * 17))
    // A global id is an environment prefix, a hyphen, then the customer id in hex.
    val global = GlobalCustomerId("prod-00000000000000FF")
    assertEquals(GlobalCustomerId("prod", CustomerId(255)), global)
    assertEquals("prod-00000000000000FF", global.toString)
    assertThrows(classOf[IllegalArgumentException], () => GlobalCustomerId("xy-01"))
    val big = LongLong(1, 2)
    assertEquals(big, LongLong(big.toHexString))
    assertTrue(LongLong(0, 5) < big)
    // A negative first part is refused.
    assertThrows(classOf[IllegalArgumentException], () => LongLong(-1, 0))
    assertEquals(Version(1), DefaultValues.InitialVersion.inc)
    assertEquals("******", Password("secret").toString)
  }

  @Test def objectMetadataFollowsTheClock(): Unit = {
    val clock = new ManuallyMovingTimeSource
    clock.setTime(1000)
    val sugar = new ObjectSugar {
      def getUserIdOption: Option[UserId] = Some(UserId(7))
      def create() = newBaseProperties[ObjectId]()
      def update(base: BaseObjectProperties[ObjectId]) = updateBaseProperties(base)
    }
    sugar.overrideTimeSource(clock)
    // An id is set by copy here, because the properties from create carry none.
    val created = new BaseObject(sugar.create().copy(id = Some(ObjectId(3))))
    // Creation stamps the clock time 1000, the user from getUserIdOption and the initial version.
    assertEquals((Some(1000L), Some(UserId(7)), DefaultValues.InitialVersion), (created.createdAt, created.createdBy, created.version))
    clock.advance(500)
    val updated = new BaseObject(sugar.update(created.base))
    // After the clock moves 500, update keeps createdAt, sets modifiedAt to 1500 and bumps the
    // version from initial to 1.
    assertEquals((Some(1000L), Some(1500L), Version(1), ObjectId(3)), (updated.createdAt, updated.modifiedAt, updated.version, updated.id))
    // Properties built with no values at all are refused by update.
    assertThrows(classOf[IllegalStateException], () => sugar.update(BaseObjectProperties[ObjectId]()))
  }

  @Test def validationAccumulatesErrors(): Unit = {
    // Errors accumulate in first-seen order and the repeated "bad a" is kept once.
    val both: ValidationNel[String, Int] = "bad a".failureNel[Int] +++ "bad b".failureNel[Int] +++ "bad a".failureNel[Int]
    assertEquals(Failure(List("bad a", "bad b")), both)
    assertEquals(Success(2), 1.successNel[String].map(_ + 1))
    assertEquals(Failure(List("x")), 1.successNel[String] +++ "x".failureNel[Int])
    // Two successes combine to the right-hand value.
    assertEquals(Success(3), 1.successNel[String] +++ 3.successNel[String])
    assertEquals(Failure(List("none")), (None: Option[Int]).toSuccess("none"))
    assertEquals(7, both.getOrElse(7))
    assertEquals(2, both.fold(_.size, identity))
    // leftMap transforms only the error list, here into the lengths of "bad a" and "bad b".
    assertEquals(Failure(List(5, 5)), both.leftMap(_.map(_.length)))
    assertTrue(Success(1).flatMap(i => Success(i + 1)).exists(_ == 2))
  }

  @Test def loggingGraphsAndModules(): Unit = {
    val log = new ParametrizedLogging {
      var lines = List.empty[String]
      override def warn(msg: String, params: Any*): Unit = lines :+= msg
    }
    log.log(log.Warn, "careful")
    // DoNotLog drops a plain message silently, yet with an exception or an unknown level the call
    // throws.
    log.log(log.DoNotLog, "dropped")
    assertEquals(List("careful"), log.lines)
    assertThrows(classOf[IllegalArgumentException], () => log.log(log.DoNotLog, new RuntimeException, "x"))
    assertThrows(classOf[IllegalArgumentException], () => log.log(9, "x"))
    val appender = new SumoConsoleAppenderBuilder().setName("console").build()
    assertEquals("console", appender.getName)

    // Edges are undirected links; connected gives each component as a set, and no edges give no
    // components.
    assertEquals(Set(Set(1, 2, 3), Set(4, 5)), FastGraph(Seq(1 -> 2, 2 -> 3, 4 -> 5)).connected())
    assertEquals(Set.empty[Set[Int]], FastGraph(Seq.empty[(Int, Int)]).connected())

    assertEquals("_sumoDeployment", FieldsConstants.SumoDeployment)
    assertTrue(ModuleSet.modules.contains("util"))
    assertThrows(classOf[IllegalArgumentException], () => ResourceFileSet.read("/missing-modules.txt"))
  }
}
