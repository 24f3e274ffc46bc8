/*
 * Ordered list of routes plus the handler for paths no route matches; add and noMatch return the
 * router so setup calls chain. Lombok generates fluent accessors such as routes() and
 * defaultHandler().
 */
package com.zoho.log360.casb.crps.routes;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(fluent = true)
public class Router {

    private final List<Route> routes = new ArrayList<>();

    private RouteHandler defaultHandler;

    public Router add(Route route) {
        routes.add(route);
        return this;
    }

    public Router noMatch(RouteHandler routerHandler) {
        this.defaultHandler = routerHandler;
        return this;
    }
}
