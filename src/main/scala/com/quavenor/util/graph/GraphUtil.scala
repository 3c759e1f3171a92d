package com.quavenor.util.graph

object GraphUtil {
  /**
   * Connected components of the undirected graph given as each vertex's neighbours. Every key is a
   * vertex, even one without neighbours.
   */
  def connected[T](g: Map[T, Set[T]]): Set[Set[T]] =
    FastGraph(g.toSeq.flatMap { case (v, neighbours) => (v -> v) +: neighbours.toSeq.map(v -> _) }).connected()
}
