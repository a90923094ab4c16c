/*
 * Holds one configured AWS action as a Jackson-mapped bean: the action key, a display label,
 * client configuration, a parameters template and version and date strings. Parsing uses a
 * case-insensitive mapper, while toJsonString writes property names exactly as the getters define
 * them. The two-argument parser can also fill a missing region by rendering the template's util
 * variables, reading the result as the SDK request for the action and asking the matching service
 * wrapper for the region of the target ARN.
 */
package net.brataro.aws.dry.action;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import net.brataro.atlassian.aaws.dry.LambdaInvokeRequestSerializationProxy;
import net.brataro.atlassian.aaws.dry.VelocityTemplateRenderer;
import net.brataro.atlassian.dry.util.ContextClassLoaderSwitchingUtil;
import net.brataro.aws.dry.AWSLambdaWrapper;
import net.brataro.aws.dry.AWSStepFunctionsWrapper;
import net.brataro.aws.dry.AmazonSNSWrapper;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.lambda.model.InvokeRequest;
import software.amazon.awssdk.services.sfn.model.StartExecutionRequest;
import software.amazon.awssdk.services.sns.model.PublishRequest;

/**
 * <p>
 * Model class for aaws action configuration data.
 * </p>
 * <p>
 * Jackson based JSON serialization/deserialization
 * described.
 * </p>
 * 
 */
public class AwsActionModel {

    private static final Logger log = LoggerFactory.getLogger(AwsActionModel.class);
    
    public static final String DEFAULT_MODEL_VERSION = "1.0";

    public static final String ACTION_MODEL_KEY = "actionModel";
    
    public static final String ACTION_FIELD_NAME = "aawsAction";
    public static final String ACTION_DISPLAY_NAME_FIELD_NAME = "aawsActionDisplayName";
    public static final String CONNECTOR_ID_FIELD_NAME = "aawsConnectorId";
    public static final String REGION_FIELD_NAME = "aawsRegion";
    public static final String PARAMETERS_TEMPLATE_FIELD_NAME = "aawsParametersTemplate";
    
    public static final String DEFAULT_ACTION_KEY = AwsAction.SNS_PUBLISH.getKey();
    
    public static final String IS_NEW_ACTION_MODEL = "isNewActionModel";

    // version info
    private String modelVersion;
    /**
     * Dates are kept as opaque strings; nothing here parses or validates them.
     */
    private String creationDate;
    private String updatedDate;

    // dedicated action fields
    private String action;
    private String displayName;
    /**
     * May be null after parsing when the JSON has no client configuration; legacy conversion then
     * does nothing, not even the SNS fallback.
     */
    private AwsActionClientConfiguration clientConfiguration;
    /**
     * Template text that, after rendering, is read as the JSON form of the SDK request for the
     * chosen action.
     */
    private String parametersTemplate;

    public String getModelVersion() {
        return modelVersion;
    }

    public void setModelVersion(String modelVersion) {
        this.modelVersion = modelVersion;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    public String getUpdatedDate() {
        return updatedDate;
    }

    public void setUpdatedDate(String updatedDate) {
        this.updatedDate = updatedDate;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public AwsActionClientConfiguration getClientConfiguration() {
        return clientConfiguration;
    }

    public void setClientConfiguration(AwsActionClientConfiguration clientConfiguration) {
        this.clientConfiguration = clientConfiguration;
    }

    public String getParametersTemplate() {
        return parametersTemplate;
    }

    public void setParametersTemplate(String parametersTemplate) {
        this.parametersTemplate = parametersTemplate;
    }

    /**
     * 
     * @param jsonString
     * @param withLegacyRegionConversion
     *            <p>
     *            If set to true, perform legacy region conversion by trial and error:
     *            extract region from ARN in parametersTemplate.
     *            Only has effect if region has not been set before calling this method.
     *            </p>
     *            <p>
     *            This is best effort: exceptions raised during extraction will be swallowed.
     *            If region could not be extracted, model will not be updated (except for
     *            SNS publish actions, which fall back to us-east-1) and object usable anyway.
     *            </p>
     * @return AwsActionModel if deserialize was successful
     * @throws JsonParseException
     * @throws JsonMappingException
     * @throws IOException
     */
    public static AwsActionModel fromJsonString(
            String jsonString,
            boolean withLegacyRegionConversion) throws JsonParseException, JsonMappingException, IOException {
        // Parses first with the plain case-insensitive reader; everything after this only adjusts
        // the region of the parsed object.
        AwsActionModel parsedAwsActionModel = fromJsonString(jsonString);

        AwsActionClientConfiguration clientConfiguration = parsedAwsActionModel.getClientConfiguration();
        // The region counts as missing when null, empty or whitespace only; a null client
        // configuration makes this false, since there is nowhere to store a region.
        boolean hasNoExplicitRegion = null != clientConfiguration && StringUtils.isBlank(clientConfiguration.getRegion());

        if (hasNoExplicitRegion && withLegacyRegionConversion) {
            // Reads the field directly; a key unknown to AwsAction, including a null one, yields
            // null and only a warning.
            AwsAction awsAction = AwsAction.fromKey(parsedAwsActionModel.action);
            if (null == awsAction) {
                log.warn("Encountered actionModelJson without action key value");
            } else {
                String requestParametersTemplate = parsedAwsActionModel.getParametersTemplate();

                // Rendering failure is tolerated: the raw template is parsed instead, which still
                // works when it contains no Velocity syntax.
                try {
                    requestParametersTemplate = replaceUtilVariables(requestParametersTemplate);
                } catch (Exception e) {
                    log.warn("Failed to replace util variables via velocity rendering on legacy region conversion", e);
                }

                switch (awsAction) {
                case LAMBDA_INVOKE:
                    try {
                        // The template is read into LambdaInvokeRequestSerializationProxy and
                        // converted with toInvokeRequest, and the region comes from the function
                        // name; any failure, including a null region from the wrapper, leaves the
                        // region blank.
                        ObjectMapper objectMapper = AbstractAwsActionRunner.initializeObjectMapper();
                        LambdaInvokeRequestSerializationProxy lambdaInvokeRequestSerializationProxy = objectMapper.readValue(requestParametersTemplate,
                                LambdaInvokeRequestSerializationProxy.class);
                        InvokeRequest invokeRequest = lambdaInvokeRequestSerializationProxy.toInvokeRequest();

                        Region region = AWSLambdaWrapper.extractRegionFromTargetArn(invokeRequest.functionName());
                        clientConfiguration.setRegion(region.id());
                    } catch (Exception e) {
                        log.warn("Failed to extract region from function name on legacy conversion", e);
                    }
                    break;

                case SNS_PUBLISH:
                    try {
                        ObjectMapper objectMapper = AbstractAwsActionRunner.initializeObjectMapper();
                        // Any failure here, whether unreadable JSON, a missing topic ARN or a null
                        // region, falls back to us-east-1, so SNS models always leave this branch
                        // with a region.
                        PublishRequest publishRequest = objectMapper.readValue(requestParametersTemplate,
                                PublishRequest.serializableBuilderClass()).build();

                        Region region = AmazonSNSWrapper.extractRegionFromTopicArn(publishRequest.topicArn());
                        clientConfiguration.setRegion(region.id());
                    } catch (Exception e) {
                        log.warn("Failed to extract region from SNS topic ARN on legacy conversion", e);
                        // Fall back to us-east-1 if no region could be extracted
                        clientConfiguration.setRegion(Region.US_EAST_1.id());
                    }
                    break;

                // Only plain starts are handled; STEPFUNCTIONS_START_SYNC and every other action
                // reach the default branch and keep a blank region.
                case STEPFUNCTIONS_START:
                    try {
                        ObjectMapper objectMapper = AbstractAwsActionRunner.initializeObjectMapper();
                        StartExecutionRequest startExecutionRequest = objectMapper.readValue(requestParametersTemplate,
                                StartExecutionRequest.serializableBuilderClass()).build();

                        Region region = AWSStepFunctionsWrapper.extractRegionFromTargetArn(startExecutionRequest.stateMachineArn());
                        clientConfiguration.setRegion(region.id());
                    } catch (Exception e) {
                        log.warn("Failed to extract region from state machine ARN on legacy conversion", e);
                    }
                    break;

                default:
                    // configuration update is optional, no warn for other actions
                    break;
                }
            }
        }

        // Returns the parsed model even when region extraction failed, so callers still have to
        // handle a blank region.
        return parsedAwsActionModel;
    }

    /**
     * Case-insensitive matching lets keys such as "parameterstemplate" bind to
     * setParametersTemplate, while unknown properties still fail under Jackson's default settings;
     * a fresh mapper is created per call, so no configuration is shared.
     */
    public static AwsActionModel fromJsonString(String jsonString) throws JsonParseException, JsonMappingException, IOException {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
        AwsActionModel parsedAwsActionModel = objectMapper.readValue(jsonString, AwsActionModel.class);
        return parsedAwsActionModel;
    }

    /**
     * Uses a default mapper, so output follows getter names such as parametersTemplate and
     * includes null fields; the result parses back through fromJsonString.
     */
    public String toJsonString() throws JsonParseException, JsonMappingException, IOException {
        ObjectMapper objectMapper = new ObjectMapper();
        String jsonString = objectMapper.writeValueAsString(this);
        return jsonString;
    }

    /**
     * Renders the template with an empty variable context, so only util variables get replaced.
     */
    private static String replaceUtilVariables(String template) throws Exception {
        // Rendering runs through ContextClassLoaderSwitchingUtil.runInContext with this class's
        // own loader, and its result or exception is passed back to the caller.
        ClassLoader aawsClassloader = AwsActionModel.class.getClassLoader();
        log.debug("Aaws classloader: " + aawsClassloader.toString());

        String result = ContextClassLoaderSwitchingUtil.runInContext(aawsClassloader, new Callable<String>() {
            @Override
            public String call() throws Exception {
                // With no variables supplied, other references stay as literal text in the output,
                // which is enough for reading the target ARN when that ARN is written literally.
                Map<String, Object> emptyVariableContext = new HashMap<String, Object>();

                VelocityTemplateRenderer renderer = new VelocityTemplateRenderer(emptyVariableContext);
                return renderer.render(template);
            }
        });

        log.debug("Util only velocity rendering returned result: " + result);

        return result;
    }
}
