package es.zaltaren.sdk.model.directions.routing.graph;

import java.util.Collection;

/**
 * A graph the routers search: its nodes and the edges between them.
 */
public interface SearchGraph<N, E> {

    Collection<N> nodes();

    Collection<E> edges();
}
