/*
 * A JAX-RS resource at hello that answers GET in plain text with "hello " followed by the name
 * query parameter, which becomes "hello null" when the parameter is absent.
 */
package com.fensalor.rs.app;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

@Path("hello")
public class HelloResource {
    @GET
    @Produces("text/plain")
    public String hello(@QueryParam("name") String name) {
        return "hello " + name;
    }
}
