/*
 * Builds an undirected graph from vertex pairs and splits it into connected components. The
 * companion apply adds the edges to a new graph; addEdges fills a shared mutable adjacency map,
 * which connected() then reads without changing.
 */
package com.quavenor.util.graph

import scala.collection.mutable

object FastGraph {
  def apply[V](edges: Iterable[(V, V)]) = {
    val fg = new FastGraph[V]()
    fg.addEdges(edges)
    fg
  }
}

class FastGraph[V] {
  private val adjacency =
    mutable.Map[V, mutable.ArrayBuffer[V]]().withDefault(v => mutable.ArrayBuffer[V]())

  def addEdges(edges: Iterable[(V, V)]) {
    edges.foreach { case (v1, v2) =>
      // Storing both directions makes neighbour lookups symmetric; a repeated edge appends a
      // duplicate neighbour entry.
      adjacency.getOrElseUpdate(v1, new mutable.ArrayBuffer[V]) append v2
      adjacency.getOrElseUpdate(v2, new mutable.ArrayBuffer[V]) append v1
    }
  }

  // Returns the connected components of the undirected graph.
  def connected(): Set[Set[V]] = {
    val remaining = mutable.Set[V]() ++= adjacency.keys.toSeq
    val result = mutable.Set[mutable.Set[V]]()
    while (remaining.nonEmpty) {
      val init = remaining.head
      val nbd = adjacency.get(init).map(mutable.Set[V]() ++= _).getOrElse(mutable.Set[V]())
      val visited = mutable.Set[V]()
      visited.add(init)
      nbd.remove(init)
      while (nbd.nonEmpty) {
        val next = nbd.head
        visited.add(next)
        nbd.remove(next)
        adjacency.getOrElse(next, mutable.ArrayBuffer[V]()).foreach(a => if (!visited.contains(a)) nbd.add(a))
      }
      result.add(visited)
      // Dropping the whole component keeps any of its vertices from starting another search.
      visited.foreach(remaining.remove)
    }
    result.map(x => x.toSet).toSet
  }
}
