/*
 * Models a check result that is either a Success holding one value or a Failure holding a list of
 * errors. Each combinator pattern-matches on the two case classes: map, flatMap and foreach act
 * only on Success, leftMap only on Failure, and +++ merges two results so that errors from both
 * sides are kept. The companion's implicit wrappers lift plain values and Options into either
 * case.
 */
package com.quavenor.util.validation

sealed abstract class ValidationNel[+E, +A] {
  // Accumulates the distinct errors of both sides; with no errors the right-hand value wins.
  def +++[EE >: E, AA >: A](x: => ValidationNel[EE, AA]): ValidationNel[EE, AA] =
    this match {
      case Failure(a1) => x match {
        // The left errors come first, and distinct then drops repeats, so Failure(List(a, b)) +++
        // Failure(List(b, c)) yields Failure(List(a, b, c)).
        case Failure(a2) => Failure((a1 ::: a2).distinct)
        case Success(_) => this
      }
      case Success(_) => x match {
        case f @ Failure(_) => f
        case Success(b2) => Success(b2)
      }
    }

  def map[B](f: A => B): ValidationNel[E, B] =
    this match {
      case Success(a) => Success(f(a))
      // Failure's value type is Nothing, so covariance lets this same instance be returned as
      // ValidationNel[E, B] without rebuilding it.
      case failure @ Failure(_) => failure
    }

  def flatMap[EE >: E, B](f: A => ValidationNel[EE, B]): ValidationNel[EE, B] =
    this match {
      // Unlike +++, chaining stops at the first Failure and f is never called, so errors from
      // later steps are not collected.
      case Success(a) => f(a)
      case failure @ Failure(_) => failure
    }

  def leftMap[C](f: List[E] => List[C]): ValidationNel[C, A] =
    this match {
      case success @ Success(_) => success
      case Failure(e) => Failure(f(e))
    }

  def foreach[U](f: A => U) {
    this match {
      case Success(a) => f(a)
      case Failure(_) => ()
    }
  }

  def fold[X](fail: List[E] => X, succ: A => X): X =
    this match {
      case Success(x) => succ(x)
      case Failure(x) => fail(x)
    }

  def valueOr[AA >: A](x: List[E] => AA): AA =
    this match {
      case Failure(a) => x(a)
      case Success(b) => b
    }

  def isSuccess: Boolean =
    this match {
      case Success(_) => true
      case Failure(_) => false
    }

  def isFailure: Boolean =
    this match {
      case Success(_) => false
      case Failure(_) => true
    }

  def toOption: Option[A] =
    this match {
      case Failure(_) => None
      case Success(a) => Some(a)
    }

  def getOrElse[AA >: A](x: => AA): AA =
    this match {
      case Failure(_) => x
      case Success(a) => a
    }

  def toList: List[A] =
    this match {
      case Failure(_) => Nil
      case Success(a) => List(a)
    }

  def exists(f: A => Boolean): Boolean =
    this match {
      case Failure(_) => false
      case Success(a) => f(a)
    }
}

object ValidationNel {
  implicit class ValidateWrapper[A](val x: A) extends AnyVal {
    def failureNel[X]: ValidationNel[A, X] = Failure(List(x))
    /**
     * Both spellings build the same single-element Failure, and the two success methods below are
     * likewise identical.
     */
    def failure[X]: ValidationNel[A, X] = Failure(List(x))
    def successNel[X]: ValidationNel[X, A] = Success(x)
    def success[X]: ValidationNel[X, A] = Success(x)
  }

  implicit class OptionWrapper[X](val opt: Option[X]) extends AnyVal {
    def toSuccess[E](e: => E): ValidationNel[E, X] =
      opt match {
        case Some(a) => Success(a)
        case None => Failure(List(e))
      }

    /**
     * This reverses toSuccess: a present value becomes the lone error, and the by-name success
     * value is evaluated only when the Option is empty.
     */
    def toFailure[A](a: => A): ValidationNel[X, A] =
      opt match {
        case Some(x) => Failure(List(x))
        case None => Success(a)
      }
  }
}

final case class Failure[E](e: List[E]) extends ValidationNel[E, Nothing]

final case class Success[A](a: A) extends ValidationNel[Nothing, A]
