package com.quavenor.util.security

import java.security.SecureRandom
import java.util.Random

/**
  * Character sets used to build random strings.
  */
object Alphabet {
  val numbers = "1234567890"
  val lowercaseLetters = "abcdefghijklmnopqrstuvwxyz"
  val uppercaseLetters = lowercaseLetters.toUpperCase
  val urlCharacters = lowercaseLetters + numbers
  val symbols = "!@#$%^&*()_+-=[]{}|"
}

/**
 * Implementers supply random; the methods read it only at call time, so overriding it with a val
 * in an object is fine.
 */
trait RandomStringGenerators {
  def random: Random
  val lowercaseLetters = Alphabet.lowercaseLetters
  /**
   * 62 characters, so a 10-character string has 62^10 possible values.
   */
  val defaultAlphabet = Alphabet.lowercaseLetters + Alphabet.uppercaseLetters + Alphabet.numbers
  val uppercaseLettersAndNumbers = Alphabet.uppercaseLetters + Alphabet.numbers
  val lowercaseLettersAndNumbers = Alphabet.lowercaseLetters + Alphabet.numbers
  /**
   * 62 letters and digits plus 19 symbols give an 81-character alphabet.
   */
  val lettersNumbersAndSymbols = Alphabet.lowercaseLetters + Alphabet.uppercaseLetters + Alphabet.numbers + Alphabet.symbols

  /**
    * Generate a random string of length `length` from the default alphabet.
    *
    * @param length   The length of the random string.
    * @return The random string.
    */
  def apply(length: Int): String = apply(length, defaultAlphabet)

  /**
    * Generate a random string of length `length` from the given alphabet.
    *
    * @param alphabet The alphabet to use for the random string.
    * @param length   The length of the random string.
    * @return The random string.
    */
  def apply(length: Int, alphabet: String): String = apply(length, alphabet, random)

  /**
    * Generate a random string of length `length` from the default alphabet,
    * using the given random source.
    *
    * @param length The length of the random string.
    * @param rand   The random source to draw characters with.
    * @return The random string.
    */
  def apply(length: Int, rand: Random): String = apply(length, defaultAlphabet, rand)

  /**
    * Generate a random string of length `length` from the given alphabet,
    * using the given random source.
    *
    * @param length   The length of the random string; must be positive.
    * @param alphabet The alphabet to use; must not be empty.
    * @param rand     The random source to draw characters with.
    * @return The random string.
    */
  def apply(length: Int, alphabet: String, rand: Random): String = {
    // A zero or negative length fails here, so an empty string is never returned.
    require(length > 0, "Length needs to be > 0")
    // An empty alphabet would make nextInt(0) throw anyway; this fails first with a clearer
    // message.
    require(alphabet.nonEmpty, "Alphabet is empty!")
    (1 to length).
      map(i => rand.nextInt(alphabet.length)).
      map(alphabet.charAt).
      mkString
  }

  /**
    * Generate a random string with Symbols, Letters and Numbers
    *
    * @param length The length of the random string.
    * @return The random string.
    */
  def withSymbols(length: Int): String = apply(length, lettersNumbersAndSymbols)
}

object RandomString extends RandomStringGenerators {
  override val random = new SecureRandom()
}

object InsecureRandomString extends RandomStringGenerators {
  override val random = new Random()
}
