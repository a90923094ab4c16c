/*
 * Serves the plugin's configuration page, rendering one Velocity template for both GET and POST. A
 * POST first updates two feature flags from the submitted form and records a success or error
 * message, then renders the same page. A GET renders the page with an empty message list. Both
 * paths build the context through prepareCommonRenderingContext, which reads the flags after any
 * update and asks the connector accessor whether a connector service and a system-scope connector
 * exist.
 */
package net.brataro.atlassian.aaws.ui;

import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.webresource.api.UrlMode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.brataro.atlassian.aaws.dry.AawsPluginInfo;
import net.brataro.atlassian.dry.api.FeatureFlags;
import net.brataro.atlassian.dry.aui.AuiMessage;
import net.brataro.atlassian.dry.ifaws.AWSConnectorServiceAccessor;
import net.brataro.atlassian.dry.licensing.LicenseCheck;
import net.brataro.atlassian.ifaws.api.AWSConnectorDTO2;
import net.brataro.atlassian.ifaws.api.AWSConnectorScope;
import net.brataro.atlassian.ifaws.api.AWSConnectorService2;

public class ConfigurationServlet extends HttpServlet {
    
    private static final long serialVersionUID = 1L;
    private final TemplateRenderer templateRenderer;
    private final I18nResolver i18n;
    private final AWSConnectorServiceAccessor awsConnectorServiceAccessor;
    private final FeatureFlags featureFlags;

    public ConfigurationServlet(LicenseCheck licenseCheck, TemplateRenderer templateRenderer, I18nResolver i18n, AWSConnectorServiceAccessor awsConnectorServiceAccessor, FeatureFlags featureFlags) {
        this.templateRenderer = templateRenderer;
        this.i18n = i18n;
        this.awsConnectorServiceAccessor = awsConnectorServiceAccessor;
        this.featureFlags = featureFlags;
    }
    
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

        List<AuiMessage> messages = new ArrayList<>();
        Map<String, Object> context = prepareCommonRenderingContext(request, messages);
        // The content type is set before getWriter is called so that the writer uses the declared
        // UTF-8 charset.
        response.setContentType("text/html;charset=utf-8");
        templateRenderer.render("net/brataro/atlassian/aaws/templates/configurationServlet.vm", context , response.getWriter());
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        
        List<AuiMessage> messages = new ArrayList<>();
        
        try {
            // Each flag follows HTML checkbox rules: the parameter is present only when the box is
            // checked, so its absence disables the feature. The flags are written one after the
            // other, so if the second call throws, the first change stays in effect while an error
            // message is shown.
            if (null != request.getParameter("enableChinaPartition")) {
                featureFlags.enableFeature("enableChinaPartition");
            } else {
                featureFlags.disableFeature("enableChinaPartition");
            }
            
            if (null != request.getParameter("enableGovCloud")) {
                featureFlags.enableFeature("enableGovCloud");
            } else {
                featureFlags.disableFeature("enableGovCloud");
            }
            
            AuiMessage confirmationMessage = new AuiMessage(AuiMessage.Type.SUCCESS, 
                    i18n.getText("net.brataro.atlassian.aaws.configurationServlet.configurationSaveMessageSuccess.title"));
            messages.add(confirmationMessage);
        } catch (Exception e) {
            AuiMessage message = new AuiMessage(AuiMessage.Type.ERROR, 
                    i18n.getText("net.brataro.atlassian.aaws.errorGeneric"), e.getMessage());
            messages.add(message);
        }

        // Built after the flag updates so that the rendered checkboxes show the values just
        // stored.
        Map<String, Object> context = prepareCommonRenderingContext(request, messages);
        response.setContentType("text/html;charset=utf-8");        
        templateRenderer.render("net/brataro/atlassian/aaws/templates/configurationServlet.vm", context , response.getWriter());
    }

    /**
     * Collects every value the template reads into a new map. The messages list is placed by
     * reference and is not copied.
     */
    private Map<String, Object> prepareCommonRenderingContext(HttpServletRequest request, List<AuiMessage> messages) {
        Map<String, Object> context = new HashMap<>();
        context.put("urlModeAbsolute", UrlMode.ABSOLUTE);
        context.put("urlModeRelative", UrlMode.RELATIVE);
        context.put("messages", messages);
        context.put("requestURI", request.getRequestURI());
        context.put("pluginKey", AawsPluginInfo.PLUGIN_KEY);
        context.put("isIfawsAvailable", isIfawsAvailable());
        context.put("isSystemScopeConnectorAvailable", isSystemScopeConnectorAvailable());
        context.put("pathToIfawsConnectorOverview", getPathToIfawsConnectorOverview(request));
        context.put("pathToStaticResources", getPathToStaticResources(request));
        context.put("enableChinaPartition", featureFlags.isFeatureEnabled("enableChinaPartition"));
        context.put("enableGovCloud", featureFlags.isFeatureEnabled("enableGovCloud"));
        return context;
    }

    private Object getPathToStaticResources(HttpServletRequest request) {
        // With context path /jira this yields /jira/download/resources/ followed by the plugin key
        // and /aaws-resources; an empty context path gives a path starting at /download.
        return request.getContextPath() + "/download/resources/" + AawsPluginInfo.PLUGIN_KEY + "/aaws-resources"; 
    }

    private String getPathToIfawsConnectorOverview(HttpServletRequest request) {
        return request.getContextPath() + "/plugins/servlet/identity-federation-for-aws/configuration/aws-connector"; 
    }

    private boolean isIfawsAvailable() {
        // Asks the accessor again on each render, and a null service reads as unavailable.
        return awsConnectorServiceAccessor.getAWSConnectorService() != null;
    }

    /**
     * Returns false when the connector service is missing; otherwise it returns true only if the
     * service reports at least one SYSTEM scope connector.
     */
    private boolean isSystemScopeConnectorAvailable() {
        boolean isAvailable = false;
        
        AWSConnectorService2 awsConnectorService2 = awsConnectorServiceAccessor.getAWSConnectorService();
        if (null != awsConnectorService2) {
            List<AWSConnectorDTO2> systemScopeConnectors = awsConnectorService2.getConnectors(AWSConnectorScope.SYSTEM);
            isAvailable = ! systemScopeConnectors.isEmpty();
        }
        
        return isAvailable;
    }

}
