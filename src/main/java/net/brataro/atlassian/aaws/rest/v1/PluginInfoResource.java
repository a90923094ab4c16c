/*
 * Serves GET /status/info by wrapping the injected PluginInfo in a PluginInfoDTO and returning it
 * as JSON.
 */
package net.brataro.atlassian.aaws.rest.v1;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import net.brataro.atlassian.dry.api.PluginInfo;
import net.brataro.atlassian.dry.api.PluginInfoDTO;

/**
 * Endpoint for retrieving information about the AAWS plugin.
 */
@Path("/status/info")
public class PluginInfoResource {

    private final PluginInfo pluginInfo;

    @Inject
    public PluginInfoResource(PluginInfo pluginInfoImpl) {
        pluginInfo = pluginInfoImpl;
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON })
    public Response getPluginInfo() {

        // A new DTO is made for each request, always from the same PluginInfo instance held since
        // construction.
        PluginInfoDTO pluginInfoDTO = new PluginInfoDTO(pluginInfo);
        return Response.ok(pluginInfoDTO).build();
    }
}
