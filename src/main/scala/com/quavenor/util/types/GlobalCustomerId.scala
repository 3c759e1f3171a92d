package com.quavenor.util.types

// TODO: These aren't really 'value types'. We should put them in a more specific package.

case class GlobalCustomerId(deploymentId: String, id: CustomerId) {

  override def toString = deploymentId + GlobalCustomerId.globalCutomerIdDelimiter + id.toString
}

object GlobalCustomerId {

  val globalCutomerIdDelimiter = '-'

  def apply(globalCustomerId: String): GlobalCustomerId = {
    // A deploymentId containing '-' splits into more than two parts and fails the require below,
    // so toString output does not always parse back.
    val splitResult = globalCustomerId split globalCutomerIdDelimiter
    require(splitResult.length == 2)
    val customerId = CustomerId(splitResult.last)
    // TODO: A simple check to know what we're parsing (global customerId vs user customerId)
    // We can do a more specific check if needed.
    val deployment = splitResult.head
    // Deployment prefixes under three characters throw IllegalArgumentException.
    require(deployment.length >= 3)
    new GlobalCustomerId(deployment, customerId)
  }
}
