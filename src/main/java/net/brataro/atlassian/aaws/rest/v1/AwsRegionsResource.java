/*
 * Serves GET /aws/regions, returning as JSON the region map that AWSServiceWrapper builds for the
 * requested service.
 */
package net.brataro.atlassian.aaws.rest.v1;

import java.util.Map;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import net.brataro.aws.dry.AWSServiceWrapper;

@Path("/aws/regions")
public class AwsRegionsResource {

    @GET
    @Produces({MediaType.APPLICATION_JSON })
    public Response getRegions(@QueryParam("service") String service, 
            @QueryParam("addSelectRequest") @DefaultValue("true") boolean addSelectRequest) {
        // service is null when the query parameter is absent, and addSelectRequest is true unless
        // it is sent otherwise; both are passed on unchanged.
        Map<String, String> regionMap = AWSServiceWrapper.createRegionMapForService(service, addSelectRequest);
        return Response.ok(regionMap).build();
    }
}
