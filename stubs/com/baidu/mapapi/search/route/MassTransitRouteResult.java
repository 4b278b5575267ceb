// Stand-in for the Baidu Map SDK's MassTransitRouteResult (search server not rebuilt); the project never
// asks for this kind of route.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

public class MassTransitRouteResult extends SearchResult {
}
