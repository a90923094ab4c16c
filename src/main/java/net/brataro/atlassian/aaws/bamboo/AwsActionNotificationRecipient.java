/*
 * Bamboo notification recipient that stores a configured AWS action as an AwsActionModel and, when
 * a notification fires, passes that model with the plan, deployment and result context to an
 * AwsActionNotificationTransport. Bamboo hands the stored configuration to init, which is either
 * inline model JSON or the ID of an ActionDTO in the ActionRepository; both are parsed into the
 * model. When the edit form is submitted, validate checks the raw parameters and populate writes
 * them onto the model. getRecipientConfig then serializes the model into a new ActionDTO and
 * returns its ID as the configuration Bamboo keeps. Edit and view HTML come from Velocity
 * templates and depend on a license check. Failures are logged and recorded through a lazily
 * created error handler rather than thrown, and each one falls back to an empty model.
 */
package net.brataro.atlassian.aaws.bamboo;

import com.atlassian.bamboo.deployments.notification.DeploymentResultAwareNotificationRecipient;
import com.atlassian.bamboo.deployments.results.DeploymentResult;
import com.atlassian.bamboo.logger.ErrorUpdateHandler;
import com.atlassian.bamboo.notification.NotificationRecipient;
import com.atlassian.bamboo.notification.NotificationTransport;
import com.atlassian.bamboo.notification.recipients.AbstractNotificationRecipient;
import com.atlassian.bamboo.plan.Plan;
import com.atlassian.bamboo.plan.cache.ImmutablePlan;
import com.atlassian.bamboo.plugin.descriptor.NotificationRecipientModuleDescriptor;
import com.atlassian.bamboo.resultsummary.ResultsSummary;
import com.atlassian.bamboo.utils.error.ErrorCollection;
import com.atlassian.bamboo.utils.error.SimpleErrorCollection;
import com.atlassian.plugin.elements.ResourceLocation;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import net.brataro.atlassian.aaws.ao.ActionDTO;
import net.brataro.atlassian.aaws.ao.ActionRepository;
import net.brataro.atlassian.dry.aui.AuiMessage;
import net.brataro.atlassian.dry.ifaws.IdentityFederationAWSUtils;
import net.brataro.atlassian.dry.licensing.LicenseCheck;
import net.brataro.atlassian.dry.licensing.LicenseException;
import net.brataro.aws.dry.AWSServiceWrapper;
import net.brataro.aws.dry.action.AwsAction;
import net.brataro.aws.dry.action.AwsActionClientConfiguration;
import net.brataro.aws.dry.action.AwsActionModel;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance carries one recipient's configuration through this lifecycle. The setters, init
 * and populate write the fields that getTransports, getRecipientConfig and the HTML methods read.
 */
public class AwsActionNotificationRecipient
        extends AbstractNotificationRecipient
        implements DeploymentResultAwareNotificationRecipient, NotificationRecipient.RequiresPlan, NotificationRecipient.RequiresResultSummary {

    private static final Logger log = LoggerFactory.getLogger(AwsActionNotificationRecipient.class);

    /**
     * These keys and ACTION_OPTIONS name the Velocity variables that hold the select-box contents,
     * so the templates must use the same names.
     */
    private static final String AWS_CONNECTOR_OPTIONS = "aawsConnectorOptions";
    private static final String AWS_REGION_OPTIONS = "aawsRegionOptions";

    public static final String BASE_URL_KEY = "baseUrl";

    /**
     * Appended to the absolute base URL in populateCommonVelocityParams to give templates the path
     * of the plugin's static resources.
     */
    private static final String AAWS_STATIC_RESOURCE_PATH = "/download/resources/net.brataro.atlassian.bamboo.automation-with-aws-bamboo/aaws-resources";

    private static final String LICENSE_ERROR_AUI_MESSAGE_AS_HTML = "licenseErrorAuiMessageAsHtml";
    private static final String LICENSE_ERROR_TEXT_MESSAGE = "licenseErrorTextMessage";

    private static final String ACTION_OPTIONS = "aawsActionOptions";

    /**
     * getVelocityParamsForView puts one of these two labels under the ACTION_LABEL key, chosen by
     * whether the license check passes.
     */
    public static final String ACTION_LABEL_DEFAULT = "Automate with AWS";
    public static final String ACTION_LABEL_UNLICENSED = "[UNLICENSED] Automate with AWS";
    public static final String ACTION_LABEL = "aawsActionLabel";


    private TemplateRenderer templateRenderer;
    private JsonShapeCreatorBamboo jsonShapeCreatorBamboo;
    private IdentityFederationAWSUtils identityFederationAWSUtils;
    private TransactionTemplate transactionTemplate;
    private ApplicationProperties applicationProperties;
    private ErrorUpdateHandler errorUpdateHandler;
    private LicenseCheck licenseCheck;
    private ActionRepository actionRepository;

    /**
     * Bamboo injects this context through the setters. Each field stays null if its setter is not
     * called, and the transport receives whatever is present.
     */
    private DeploymentResult deploymentResult = null;
    private ImmutablePlan plan = null;
    private ResultsSummary resultsSummary = null;

    /**
     * ID of the ActionDTO holding this recipient's configuration. It starts empty, takes the
     * configuration data given to init when that is not JSON, and is replaced by the new row's ID
     * in getRecipientConfig.
     */
    private String actionId = "";
    /**
     * actionModel is the parsed configuration and actionModelJson its text. The templates receive
     * that text under "actionModel", and populate reads it back from the same-named form field.
     */
    private AwsActionModel actionModel;
    private String actionModelJson;

    private AwsNotificationErrorHandler awsNotificationErrorHandler;


    public void setTemplateRenderer(TemplateRenderer templateRenderer) {
        this.templateRenderer = templateRenderer;
    }

    public void setJsonShapeCreatorBamboo(JsonShapeCreatorBamboo jsonShapeCreatorBamboo) {
        this.jsonShapeCreatorBamboo = jsonShapeCreatorBamboo;
    }

    public void setIdentityFederationAWSUtils(IdentityFederationAWSUtils identityFederationAWSUtils) {
        this.identityFederationAWSUtils = identityFederationAWSUtils;
    }

    public void setTransactionTemplate(TransactionTemplate transactionTemplate) {
        this.transactionTemplate = transactionTemplate;
    }

    public void setApplicationProperties(ApplicationProperties applicationProperties) {
        this.applicationProperties = applicationProperties;
    }

    public void setErrorUpdateHandler(ErrorUpdateHandler errorUpdateHandler) {
        this.errorUpdateHandler = errorUpdateHandler;
    }

    public void setLicenseCheck(LicenseCheck licenseCheck) {
        this.licenseCheck = licenseCheck;
    }

    public void setActionRepository(ActionRepository actionRepository) {
        this.actionRepository = actionRepository;
    }

    /**
     * Both setPlan overloads write the same ImmutablePlan field, so the last call wins.
     */
    public void setPlan(Plan plan) {
        this.plan = plan;
    }

    @Override
    public void setDeploymentResult(DeploymentResult deploymentResult) {
        this.deploymentResult = deploymentResult;
    }

    @Override
    public void setPlan(ImmutablePlan plan) {
        this.plan = plan;
    }

    @Override
    public void setResultsSummary(ResultsSummary resultsSummary) {
        this.resultsSummary = resultsSummary;
    }



    /**
     * Built on first use rather than at construction, so it wraps whatever ErrorUpdateHandler has
     * been injected by then. The one instance is shared by this recipient's error reporting and
     * every transport built in getTransports.
     */
    private AwsNotificationErrorHandler getAwsNotificationErrorHandler() {
        if (null == awsNotificationErrorHandler) {
            awsNotificationErrorHandler = new AwsNotificationErrorHandler(errorUpdateHandler);
        }
        return awsNotificationErrorHandler;
    }

    /**
     * Builds a new single-element list on each call. The transport gets the fields' current
     * references, so it should be requested after init and the context setters have run.
     */
    @NotNull
    @Override
    public List<NotificationTransport> getTransports() {
        log.trace("getTransports() called for instance: " + this.hashCode());

        List<NotificationTransport> transports = new ArrayList<>();
        transports.add(
                new AwsActionNotificationTransport(
                        actionModel,
                        jsonShapeCreatorBamboo,
                        deploymentResult,
                        plan,
                        resultsSummary,
                        identityFederationAWSUtils,
                        licenseCheck,
                        getAwsNotificationErrorHandler(),
                        transactionTemplate));
        return transports;
    }

    /**
     * Null, empty or whitespace-only configuration data starts a new empty model. Any other value
     * goes to initializeExistingActionModel, which decides whether it is inline JSON or a stored
     * ID.
     */
    @Override
    public void init(@Nullable final String configurationData) {
        log.trace("init() called for instance: " + this.hashCode());
        if (StringUtils.isBlank(configurationData)) {
            initializeEmptyActionModel();
        }
        else {
            initializeExistingActionModel(configurationData);
        }

    }

    /**
     * Resets to a minimal model with version "1.0", an empty parameters template and no action,
     * connector, region or dates; every load and parse failure falls back to it. If serialization
     * throws, the model is still set but actionModelJson becomes empty.
     */
    private void initializeEmptyActionModel() {
        actionModel = new AwsActionModel();
        actionModel.setModelVersion("1.0");
        actionModel.setParametersTemplate("");
        try {
            actionModelJson = actionModel.toJsonString();
        }
        catch(Exception e) {
            createSystemError("Failed to initialize empty AwsActionModel: ", e);
            actionModelJson = "";
        }
    }

    /**
     * Works in two steps: first get JSON text, directly or from the ActionDTO whose ID was given,
     * then parse it into the model. A missing row is turned into an exception so it takes the same
     * path as a repository failure. actionId keeps the given value even if loading fails.
     */
    private void initializeExistingActionModel(String configurationData) {
        if (looksLikeActionModelJson(configurationData)) {
            actionModelJson = configurationData;
        }
        else {
            // Assume configurationData is the ID of an existing ActionDTO
            try {
                actionId = configurationData;
                ActionDTO actionDTO = actionRepository.getById(actionId);
                if (null == actionDTO) throw new RuntimeException();

                actionModelJson = actionDTO.getConfig();
            }
            catch(Exception e) {
                String message = String.format("Failed to load ActionDTO by ID '%s':", actionId);
                createSystemError(message, e);
                // After this fallback actionModelJson holds the empty model's JSON, so the parse
                // below still runs on it.
                initializeEmptyActionModel();
            }
        }


        try {
            // If parsing fails, both actionModel and actionModelJson are replaced by the empty
            // defaults and the loaded text is discarded.
            actionModel = AwsActionModel.fromJsonString(actionModelJson, true);
        }
        catch(Exception e) {
            createSystemError("Failed to extract ActionModel from JSON string: ", e);
            initializeEmptyActionModel();
        }
    }

    /**
     * Text counts as inline JSON only if it starts with "{" and contains "modelVersion" anywhere.
     * For example, {"modelVersion":"1.0"} passes, while "42" is treated as a repository ID.
     */
    private boolean looksLikeActionModelJson(String configurationData) {
        return StringUtils.startsWith(configurationData, "{")
               && StringUtils.contains(configurationData, "modelVersion");
    }

    /**
     * Serializes the current model, stores it as a new ActionDTO and returns that row's ID. Bamboo
     * keeps the ID and later passes it back to init, which loads the JSON through the repository.
     * With a null model nothing is stored and the current actionId is returned. A failure while
     * serializing or persisting is recorded, and actionId is returned as it stands at that point.
     */
    @NotNull
    @Override
    public String getRecipientConfig() {
        log.trace("getRecipientConfig() called for instance: " + this.hashCode());

        // This local shadows the field, so serializing here leaves the field actionModelJson
        // unchanged.
        String actionModelJson = "";
        if (null != actionModel) {
            log.trace("found non null actionModel, attempting to serialize as JSON ...");
            try {
                actionModelJson = actionModel.toJsonString();

                log.trace("serialize as JSON, attempting to save as ActionDTO ...");

                ActionDTO actionDTO = new ActionDTO();
                actionDTO.setConfig(actionModelJson);

                if (StringUtils.isNotBlank(actionId)) {
                    log.debug("Encountered unexpected actionId being set during getRecipientConfig() call, setting to null to ensure buggy, but expected previous behavior");
                    actionId = null;
                }

                // actionId is always blank here, so a new ActionDTO is created on every call and the update branch is never taken
                if (StringUtils.isBlank(actionId)) {
                    actionDTO = actionRepository.create(actionDTO);
                    actionId = actionDTO.getId();
                }
                else {
                    actionDTO.setId(actionId);
                    actionDTO = actionRepository.update(actionDTO);
                }
            }
            catch(Exception e) {
                createSystemError("Failed to persist actionDTO: ", e);
            }
        }
        else {
            log.trace("found null actionModel, nothing to serialize/persist as JSON, returning empty string ...");
        }
        return actionId;
    }

    /**
     * Applies submitted form values to the model, using only the first value of each parameter.
     * When the "actionModel" field is present it first replaces the whole model, and the
     * individual fields then overwrite parts of it. If that field fails to parse, the error is
     * recorded and the later fields are applied to a fresh empty model.
     */
    @Override
    public void populate(@NotNull final Map<String, String[]> params) {
        //Should only alter config via params
        //Shouldn't use objects like request/session
        log.trace("populate() called for instance: " + this.hashCode());

        if (params.containsKey("actionModel")) {
            actionModelJson = params.get("actionModel")[0];
            try {
                actionModel = AwsActionModel.fromJsonString(actionModelJson);
            } catch (Exception e) {
                createSystemError("Failed to extract AwsActionModel from hidden json field: ", e);
                initializeEmptyActionModel();
            }
        }
        
        if (params.containsKey("aawsAction")) {
            actionModel.setAction(params.get("aawsAction")[0]);
        }

        if (params.containsKey("aawsConnectorId")) {
            String awsConnectorId = params.get("aawsConnectorId")[0];
            // A blank connector or region leaves the existing setting unchanged rather than
            // clearing it. The client configuration object is created on the first non-blank
            // value.
            if(StringUtils.isNotBlank(awsConnectorId)) {
                if (null == actionModel.getClientConfiguration()) actionModel.setClientConfiguration(new AwsActionClientConfiguration());

                actionModel.getClientConfiguration().setConnectorId(awsConnectorId);
            }
        }

        if (params.containsKey("aawsRegion")) {
            String region = params.get("aawsRegion")[0];
            if(StringUtils.isNotBlank(region)) {
                if (null == actionModel.getClientConfiguration()) actionModel.setClientConfiguration(new AwsActionClientConfiguration());

                actionModel.getClientConfiguration().setRegion(region);
            }
        }

        if (params.containsKey("aawsParametersTemplate")) {
            actionModel.setParametersTemplate(params.get("aawsParametersTemplate")[0]);
        }

        // Timestamps are formatted in UTC with a literal Z. The creation date is set only while
        // blank, so it records the first populate; the updated date changes on every call.
        // getVelocityParamsForEdit treats a blank creation date as a new model.
        String currentDateString = DateFormatUtils.format(new Date(),"yyyy-MM-dd'T'HH:mm.ss.SSS'Z'", TimeZone.getTimeZone("UTC"));
        if (StringUtils.isBlank(actionModel.getCreationDate())) {
            actionModel.setCreationDate(currentDateString);
        }
        actionModel.setUpdatedDate(currentDateString);

        // The display name comes from the default action map, and a key not found there gives
        // "Unknown Action".
        Map<String, String> actionSelectMap = AwsAction.DEFAULT_ACTION_SELECT_MAP;
        String displayName = actionSelectMap.get(actionModel.getAction());
        if (StringUtils.isBlank(displayName))
            displayName = "Unknown Action";
        actionModel.setDisplayName(displayName);

    }

    /**
     * Checks the raw request parameters rather than the model, so it does not depend on populate
     * having run. Each missing required field adds both a field-bound error and a general message,
     * and "-1" counts the same as blank for connector and region. When every check passes, the
     * returned collection is empty.
     */
    @Override
    public ErrorCollection validate(@NotNull final Map<String, String[]> params) {
        log.trace("validate() called for instance: " + this.hashCode());
        ErrorCollection collection = new SimpleErrorCollection();

        String aawsAction = null;
        if (params.containsKey("aawsAction")) {
            aawsAction = params.get("aawsAction")[0];
        }
        if (StringUtils.isBlank(aawsAction)) {
            String errorMessage = "You did not select an action";
            collection.addError("aawsAction", errorMessage);
            collection.addErrorMessage(errorMessage);
        }

        String aawsConnectorId = null;
        if (params.containsKey("aawsConnectorId")) {
            aawsConnectorId = params.get("aawsConnectorId")[0];
        }
        if (StringUtils.isBlank(aawsConnectorId) || aawsConnectorId.equals("-1")) {
            String errorMessage = "You did not select an AWS Connector";
            collection.addError("aawsConnectorId", errorMessage);
            collection.addErrorMessage(errorMessage);
        }

        String aawsRegion = null;
        if (params.containsKey("aawsRegion")) {
            aawsRegion = params.get("aawsRegion")[0];
        }
        if (StringUtils.isBlank(aawsRegion) || aawsRegion.equals("-1")) {
            String errorMessage = "You did not select a Region";
            collection.addError("aawsRegion", errorMessage);
            collection.addErrorMessage(errorMessage);
        }
        else {
            // The region-support check runs only when a region was chosen and an action is
            // present. A failure here is added only as a general message, not bound to the
            // aawsRegion field.
            if (StringUtils.isNotBlank(aawsAction)) {
                String serviceKey = AwsAction.getServiceKeyFromActionKey(aawsAction);
                if (!AWSServiceWrapper.isValidRegionForService(aawsRegion, serviceKey)) {
                    String actionDisplayName = AwsAction.getDisplayNameForActionKey(aawsAction);
                    String errorMessage = String.format("Region '%s' does not currently support the '%s' action", aawsRegion, actionDisplayName);
                    collection.addErrorMessage(errorMessage);
                }
            }
        }

        String aawsParametersTemplate = null;
        if (params.containsKey("aawsParametersTemplate")) {
            aawsParametersTemplate = params.get("aawsParametersTemplate")[0];
        }
        if (StringUtils.isBlank(aawsParametersTemplate)) {
            String errorMessage = "You did not provide a parameters template";
            collection.addError("aawsParametersTemplate", errorMessage);
            collection.addErrorMessage(errorMessage);
        }

        return collection;
    }

    /**
     * Renders the module descriptor's "edit" Velocity resource after checking the license. A
     * LicenseException returns a warning message's HTML in place of the form. Any other failure
     * inside the try is recorded and the literal "renderingError" is returned.
     */
    @NotNull
    @Override
    public String getEditHtml() {
        log.trace("getEditHtml() called for instance: " + this.hashCode());
        ResourceLocation editTemplateLocation = ((NotificationRecipientModuleDescriptor) getModuleDescriptor())
                .getResourceLocation("velocity", "edit");

        try {
            licenseCheck.ensureValidLicense();
            StringWriter stringWriter = new StringWriter();
            templateRenderer.render(editTemplateLocation.getLocation(), getVelocityParamsForEdit(), stringWriter);
            return stringWriter.toString();
        }  // catch license errors and return them as licensing markup
        catch (LicenseException le) {
            AuiMessage auiMessage = licenseCheck.createAUIErrorMessage(le, AuiMessage.Type.WARNING);
            return auiMessage.asHtml();
        }
        catch (Exception e) {
            createSystemError("Failed to render edit html: ", e);
            return "renderingError";
        }
    }

    /**
     * Follows the same license check and error handling as getEditHtml, but renders the "view"
     * resource with the view parameters.
     */
    @NotNull
    @Override
    public String getViewHtml() {
        log.trace("getViewHtml() called for instance: " + this.hashCode());
        ResourceLocation viewTemplateLocation = ((NotificationRecipientModuleDescriptor) getModuleDescriptor())
                .getResourceLocation("velocity", "view");
        try {
            licenseCheck.ensureValidLicense();
            StringWriter stringWriter = new StringWriter();
            templateRenderer.render(viewTemplateLocation.getLocation(), getVelocityParamsForView(), stringWriter);
            return stringWriter.toString();
        }  // catch license errors and return them as licensing markup
        catch (LicenseException le) {
            AuiMessage auiMessage = licenseCheck.createAUIErrorMessage(le, AuiMessage.Type.WARNING);
            return auiMessage.asHtml();
        }
        catch (Exception e) {
            createSystemError("Failed to render view html: ", e);
            return "renderingError";
        }
    }

    /**
     * populateCommonVelocityParams must run first because it creates the empty model when
     * actionModel is null, and the getters below rely on that. aawsConnectorId is always present,
     * defaulting to empty, while aawsRegion is added only when set, so the template must handle
     * its absence.
     */
    private Map<String, Object> getVelocityParamsForEdit() {
        Map<String, Object> velocityParams = populateCommonVelocityParams();

        velocityParams.put("actionModel", actionModelJson);
        velocityParams.put("aawsAction", actionModel.getAction());
        velocityParams.put("aawsActionDisplayName", getActionDisplayName());

        boolean isNewActionModel = StringUtils.isBlank(actionModel.getCreationDate());
        velocityParams.put("isNewActionModel", isNewActionModel);
        
        velocityParams.put("aawsConnectorId", "");
        AwsActionClientConfiguration clientConfiguration = actionModel.getClientConfiguration();
        if (null != clientConfiguration && StringUtils.isNotBlank(clientConfiguration.getConnectorId())) {
            velocityParams.put("aawsConnectorId", clientConfiguration.getConnectorId());
        }
        if (null != clientConfiguration && StringUtils.isNotBlank(clientConfiguration.getRegion())) {
            velocityParams.put("aawsRegion", clientConfiguration.getRegion());
        }

        velocityParams.put("aawsParametersTemplate", actionModel.getParametersTemplate());

        return velocityParams;
    }

    /**
     * Adds the action label and a plain-text license message to the common parameters. When the
     * license check passes, the label is the default and the text message is null.
     */
    protected Map<String, Object> getVelocityParamsForView() {
        Map<String, Object> velocityParams = populateCommonVelocityParams();

        velocityParams.put("actionModel", actionModelJson);
        velocityParams.put("aawsAction", actionModel.getAction());
        velocityParams.put("aawsActionDisplayName", getActionDisplayName());

        String actionLabel = ACTION_LABEL_DEFAULT;
        String licenseErrorTextMessage = null;
        try {
            licenseCheck.ensureValidLicense();

        } catch (LicenseException le) {
            actionLabel = ACTION_LABEL_UNLICENSED;
            licenseErrorTextMessage = licenseCheck.createTextErrorMessage(le, false);
        }
        velocityParams.put(ACTION_LABEL, actionLabel);
        velocityParams.put(LICENSE_ERROR_TEXT_MESSAGE, licenseErrorTextMessage);

        return velocityParams;
    }

    /**
     * Falls back to "No Action configured" for a blank display name, which is what an empty model
     * has until populate sets one.
     */
    private String getActionDisplayName() {
        String actionDisplayName = actionModel.getDisplayName();
        if (StringUtils.isBlank(actionDisplayName))
            actionDisplayName = "No Action configured";
        return actionDisplayName;
    }


    /**
     * Builds the parameters shared by edit and view, first creating the empty model if none
     * exists. The links are built from the absolute base URL: a base URL B gives B followed by the
     * static resource path, and likewise for the connector overview page. The license warning HTML
     * is null when the license is valid.
     */
    private Map<String, Object> populateCommonVelocityParams() {
        if (null == actionModel) {
            initializeEmptyActionModel();
        }

        Map<String, Object> velocityParams = new HashMap<>();

        String baseUrl = applicationProperties.getBaseUrl(UrlMode.ABSOLUTE);
        velocityParams.put(BASE_URL_KEY, baseUrl);

        String pathToStaticResources = baseUrl + AAWS_STATIC_RESOURCE_PATH;
        velocityParams.put("pathToStaticResources", pathToStaticResources);

        String pathToConnectorOverview = baseUrl + "/plugins/servlet/identity-federation-for-aws/configuration/aws-connector";
        velocityParams.put("pathToConnectorOverview", pathToConnectorOverview);

        // The edit form offers the async action map, but populate resolves display names from the
        // default map, so a chosen key needs an entry there to get a real name.
        velocityParams.put(ACTION_OPTIONS, AwsAction.ASYNC_ACTION_SELECT_MAP);
        velocityParams.put(AWS_CONNECTOR_OPTIONS, identityFederationAWSUtils.createAwsConnectorSelectMap());
        velocityParams.put(AWS_REGION_OPTIONS, AWSServiceWrapper.createRegionMapForService(null, true));

        String licenseErrorAuiMessage = null;
        try {
            licenseCheck.ensureValidLicense();

        } catch (LicenseException le) {
            AuiMessage auiMessage = licenseCheck.createAUIErrorMessage(le, AuiMessage.Type.WARNING);
            licenseErrorAuiMessage = auiMessage.asHtml();
        }
        velocityParams.put(LICENSE_ERROR_AUI_MESSAGE_AS_HTML, licenseErrorAuiMessage);

        return velocityParams;
    }

    /**
     * Both overloads log at error level and pass the message to the shared
     * AwsNotificationErrorHandler. Neither throws, so callers continue into their fallback paths.
     */
    private void createSystemError(String errorMessage) {
        log.error(errorMessage);
        getAwsNotificationErrorHandler().recordError(errorMessage);
    }

    private void createSystemError(String errorMessage, Throwable throwable) {
        log.error(errorMessage, throwable);
        getAwsNotificationErrorHandler().recordError(errorMessage, throwable);
    }
}
