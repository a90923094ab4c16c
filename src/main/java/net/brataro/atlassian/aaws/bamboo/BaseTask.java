/*
 * Runs the shared setup for Bamboo tasks that call AWS, then hands the prepared clients' inputs to
 * a subclass. The final execute checks the license and version markers from the runtime task
 * context, parses the action model JSON after variable substitution, reads the retry and
 * role-duration overrides, sets the variable scope and namespace, builds a credentials provider
 * and a retry configuration, resolves the region, and finally calls the abstract execute overload.
 * Helpers that fail mark the shared TaskResultBuilder as failed and return null, so execute checks
 * the builder's state after each such step rather than the returned value. Per-run settings live
 * in instance fields filled during execute, so the variable helpers only work once
 * initializeVariablesParams has run.
 */
package net.brataro.atlassian.aaws.bamboo;

import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.configuration.ConfigurationMap;
import com.atlassian.bamboo.task.CommonTaskContext;
import com.atlassian.bamboo.task.CommonTaskType;
import com.atlassian.bamboo.task.TaskException;
import com.atlassian.bamboo.task.TaskResult;
import com.atlassian.bamboo.task.TaskResultBuilder;
import com.atlassian.bamboo.task.TaskState;
import com.atlassian.bamboo.variable.CustomVariableContext;
import com.atlassian.bamboo.variable.VariableContext;
import com.atlassian.bamboo.variable.VariableDefinitionContext;
import com.atlassian.bamboo.variable.substitutor.VariableSubstitutor;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.brataro.aws.dry.AWSServiceWrapper;
import net.brataro.aws.dry.action.AwsActionClientConfiguration;
import net.brataro.aws.dry.action.AwsActionCredentialsType;
import net.brataro.aws.dry.action.AwsActionModel;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.ISODateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;
import software.amazon.awssdk.auth.credentials.InstanceProfileCredentialsProvider;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.imds.Ec2MetadataClient;
import software.amazon.awssdk.imds.Ec2MetadataResponse;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.retries.StandardRetryStrategy;
import software.amazon.awssdk.services.sts.StsClient;
import software.amazon.awssdk.services.sts.StsClientBuilder;
import software.amazon.awssdk.services.sts.auth.StsAssumeRoleCredentialsProvider;
import software.amazon.awssdk.services.sts.model.AssumeRoleRequest;

/**
 * Subclasses supply only the abstract execute overload and may override isRegionRequired; the
 * public execute is final, so the setup order below always runs first.
 */
public abstract class BaseTask implements CommonTaskType {

    private static final Logger log = LoggerFactory.getLogger(BaseTask.class);

    /**
     * getAgentId substitutes this literal; if the result is still identical, the agent ID was not
     * resolvable in the current context.
     */
    private static final String BAMBOO_AGENT_ID_VARIABLE = "${bamboo.agentId}";
    
    /**
     * Used as maxAttempts for the SDK retry strategy. It is reassigned on every execute by
     * initializeAWSInteractionParams, so a value set earlier by a subclass does not survive.
     */
    protected int maxErrorRetry = AWSServiceWrapper.DEFAULT_MAX_ERROR_RETRY; // can be overridden via the custom.aws.maxErrorRetry variable
    private static final int ROLE_SESSION_DURATION_SECONDS_DEFAULT = 3600; // 1h
    /**
     * Duration requested for assumed-role sessions; reassigned on each execute from the flag
     * variable, falling back to the 3600-second constant.
     */
    protected int roleSessionDurationSecondsDefault = ROLE_SESSION_DURATION_SECONDS_DEFAULT;

    
    protected static final String VARIABLE_PREFIX_ELEMENT_FIRST = "first.";
    protected static final String VARIABLE_PREFIX_BAMBOO = "bamboo.";
    public static final String VARIABLE_PREFIX_BRATARO = "brataro.";
    /**
     * Key prefix for the timestamp entries built by createIso8601VariableSubstitutionMap.
     */
    private static final String VARIABLE_PREFIX_BRATARO_ISO8601 = VARIABLE_PREFIX_BRATARO + "iso8601.";
    public static final String VARIABLE_PREFIX_BRATARO_AWS = VARIABLE_PREFIX_BRATARO + "aws.";
    
    protected static final String ALL_RESOURCES_VARIABLE_CREATION_LOG_MESSAGE = "Creating common variables for %s resources affected by task:";
    protected static final String FIRST_RESOURCE_VARIABLE_CREATION_LOG_MESSAGE = "Creating common variables for first resource affected by task:";
    protected static final String UNRECOGNIZED_TASK_ACTION_MESSAGE = "Unable to execute task, unrecognized task action: %s";
    protected static final String UNRECOGNIZED_ACTION_RESULT_MESSAGE = "Unable to determine task success, unrecognized action result(s): %s";
    /**
     * The %s in this and the next message receives the name of the option that controls how an
     * empty resource filter result is treated.
     */
    private static final String IGNORE_EMPTY_RESOURCE_FILTER_RESULT_SUCCEED_MESSAGE = "No resources to work upon, succeeding anyway (you can change this behavior via the \"%s\" option)";
    private static final String IGNORE_EMPTY_RESOURCE_FILTER_RESULT_FAIL_MESSAGE = "No resources to work upon, failing task (you can change this behavior via the \"%s\" option)";
    protected static final String NEITHER_RESOURCE_ID_NOR_FILTER_ERROR_MESSAGE = "Unexpected error: Neither resource ID nor resource filter found. Please recheck your task configuration and contact support if the error persists.";

    /**
     * Supplies the substitutor factory behind createVariableSubstitutor, which serves action JSON
     * substitution, agent ID lookup and the override variables.
     */
    protected final CustomVariableContext customVariableContext;

    /**
     * Used for {@link ConfigurationMap} and {@link VariableContext}: fields/variables with this key prefix can change task behavior in some controlled fashion
     */
    public static final String BRATARO_FLAGS_VARIABLE_KEY_PREFIX = VARIABLE_PREFIX_BRATARO + "flags.";
    /**
     * Looked up among the substitutor's variable contexts, not in the task's configuration map, so
     * it is set as a plan or global variable.
     */
    public static final String ROLE_SESSION_DURATION_SECONDS_DEFAULT_OVERRIDE_KEY = BRATARO_FLAGS_VARIABLE_KEY_PREFIX + "roleSessionDurationSecondsDefault";

    public BaseTask(CustomVariableContext customVariableContext) {
        this.customVariableContext = customVariableContext;
    }
    
    /**
     * Replaced on each run by initializeVariableScope from the "variableScope" configuration
     * field.
     */
    private VariableScope variableScope = BaseTaskConfigurator.VARIABLE_SCOPE_DEFAULT;
    /**
     * Replaced on each run by initializeVariableNamespace; every created variable name starts with
     * this namespace.
     */
    private String variableNamespace = "custom.aws";
    /**
     * Stays null until initializeVariableContext runs; createAndLogSingleVariable skips creation
     * while it is null.
     */
    private VariableContext variableContext = null;
    
    @Override
    public final TaskResult execute(final CommonTaskContext commonTaskContext) throws TaskException
    {
        final TaskResultBuilder taskResultBuilder = TaskResultBuilder.newBuilder(commonTaskContext);
        final ConfigurationMap configurationMap = commonTaskContext.getConfigurationMap();
        final BuildLogger buildLogger = commonTaskContext.getBuildLogger();
        
        // Verify license (only if a license marker is present)
        
        final String isValidLicenseMarker = (String) commonTaskContext.getRuntimeTaskContext().get("isValidLicense");  // null if not provided, "true" or "false" if not

        // Only the exact string "false" stops the task; a missing marker or any other value lets
        // it continue.
        if ("false".equals(isValidLicenseMarker)) {
            final String errorMessage = (String) commonTaskContext.getRuntimeTaskContext().get("licenseErrorMessage");
            buildLogger.addErrorLogEntry("License error for 'Automation with AWS' plugin: " + errorMessage);
            taskResultBuilder.failedWithError();
            return taskResultBuilder.build();
        }
        
        // Verify our version (skipped if the server version is not provided)
        final String pluginVersionOnServer = commonTaskContext.getRuntimeTaskContext().get("pluginVersion"); // null if not provided
        log.debug("App version on server: " + pluginVersionOnServer);
        // Read from the jar manifest; when absent it is null, and then any server-reported version
        // counts as a mismatch because equals(null) is false.
        final String pluginVersionOnAgent = BaseTask.class.getPackage().getImplementationVersion();
        log.debug("App version on agent: " + pluginVersionOnAgent);
        if (null != pluginVersionOnServer) {
            final String errorFormat = "App version mismatch: agent reports '%s', server reports '%s'";
            if (false == pluginVersionOnServer.equals(pluginVersionOnAgent)) {
                buildLogger.addErrorLogEntry(String.format(errorFormat, pluginVersionOnAgent, pluginVersionOnServer));
                taskResultBuilder.failedWithError();
                return taskResultBuilder.build();
            }
        }
        
        log.debug("PluginVersionOnSave was: {}", configurationMap.get("pluginVersionOnSave"));
        log.debug("PluginConfigVersionOnSave was: {}", configurationMap.get("pluginConfigVersionOnSave"));
        
        // VALIDATE CONFIGURATION
        final AwsActionModel actionModel = extractActionModelFromRuntimeTaskContext(commonTaskContext, buildLogger, taskResultBuilder);
        // The extractor returns null on failure, so the builder's ERROR state is the signal;
        // continuing would dereference a null model.
        if (TaskState.ERROR == taskResultBuilder.getTaskState()) {
            return taskResultBuilder.build(); // error already added to buildLogger (hopefully)
        }
        
        // Must precede createCredentialsProvider and createDefaultClientConfiguration, which read
        // the maxErrorRetry and role-duration values set here.
        initializeAWSInteractionParams(commonTaskContext, buildLogger);
        
        // Sets variableContext, scope and namespace before the subclass runs, so the subclass can
        // create output variables.
        initializeVariablesParams(commonTaskContext, buildLogger);
        
        
        final AwsCredentialsProvider credentialsProvider = createCredentialsProvider(commonTaskContext, configurationMap, actionModel, buildLogger, taskResultBuilder);
        if (TaskState.ERROR == taskResultBuilder.getTaskState()) {
            return taskResultBuilder.build(); // error already added to buildLogger (hopefully)
        }
        
        final ClientOverrideConfiguration clientConfiguration = createDefaultClientConfiguration();
        
        // get region from clientConfig
        final AwsActionClientConfiguration awsActionClientConfiguration = actionModel.getClientConfiguration();
        // A missing client configuration throws instead of failing through the builder, unlike the
        // checks above.
        if (null == awsActionClientConfiguration) {
            throw new RuntimeException("Missing clientConfiguration in actionModel");
        }   
        final String regionName = awsActionClientConfiguration.getRegion();
        buildLogger.addBuildLogEntry("Selecting region " + regionName);
        
        // A blank region name yields null instead of being passed to Region.of, which accepts any
        // non-blank name without validating it.
        final Region region = StringUtils.isNotBlank(regionName) ? Region.of(regionName) :  null;
        
        // When a subclass returns false from isRegionRequired, it can receive a null region here.
        if (null == region && isRegionRequired()) {
            buildLogger.addErrorLogEntry("Failed to retrieve region for specified region name: " + regionName);
            taskResultBuilder.failedWithError();
            return taskResultBuilder.build();
        }
        
        return execute(taskResultBuilder, configurationMap, actionModel, buildLogger, commonTaskContext, credentialsProvider, clientConfiguration, region);
    }
    
    private ClientOverrideConfiguration createDefaultClientConfiguration() {
        // maxAttempts counts the first try as well, so a value of 3 allows at most three calls in
        // total.
        final StandardRetryStrategy retryStrategy = StandardRetryStrategy.builder().maxAttempts(maxErrorRetry).build();
        return ClientOverrideConfiguration.builder().retryStrategy(retryStrategy).build();
    }


    private AwsCredentialsProvider createCredentialsProvider(final CommonTaskContext commonTaskContext, final ConfigurationMap configurationMap, final AwsActionModel actionModel, final BuildLogger buildLogger, final TaskResultBuilder taskResultBuilder)
    {
        final AwsActionClientConfiguration clientConfiguration = actionModel.getClientConfiguration();
        
        if (null == clientConfiguration) {
            throw new RuntimeException("Missing clientConfiguration in actionModel");
        }
        
        // Chooses the credentials source by type; any type other than these two throws a
        // RuntimeException rather than failing the result builder.
        if(AwsActionCredentialsType.IFAWS_CONNECTOR.equals(clientConfiguration.getCredentialsType())) 
        {
            return createIFAWSCredentialsProvider(commonTaskContext, clientConfiguration, buildLogger, taskResultBuilder);
        }
        else if (AwsActionCredentialsType.INSTANCE_PROFILE.equals(clientConfiguration.getCredentialsType())) 
        {
            return createIamRoleAgentsCredentialsProvider(commonTaskContext, clientConfiguration, buildLogger, taskResultBuilder);
        }
        else
        {
            throw new RuntimeException("Unknown AWS Credentials Source: "+ clientConfiguration.getCredentialsType());
        }
    }


    /**
     * Takes temporary session credentials that the server placed in the runtime task context and
     * wraps them in a static provider. Any failure logs an error, marks the builder as failed and
     * returns null.
     */
    private AwsCredentialsProvider createIFAWSCredentialsProvider(
            final CommonTaskContext commonTaskContext,
            final AwsActionClientConfiguration clientConfiguration, 
            final BuildLogger buildLogger, final TaskResultBuilder taskResultBuilder) {
        final ConfigurationMap configurationMap = commonTaskContext.getConfigurationMap();

        final String awsConnectorId = clientConfiguration.getConnectorId();

        // Both branches differ only in log wording, depending on whether the connector ID is still
        // a variable reference.
        if (BaseTaskConfigurator.isVariable(awsConnectorId))
        {
            buildLogger.addBuildLogEntry("Using session credentials provided by Identity Federation for AWS app (connector variable: " + awsConnectorId + ").");
        }
        else
        {
            buildLogger.addBuildLogEntry("Using session credentials provided by Identity Federation for AWS app (connector ID: " + awsConnectorId + ").");
        }

        final AwsCredentialsProvider credentialsProvider;

        final Map<String, String> runtimeTaskContext = commonTaskContext.getRuntimeTaskContext();
        
        // Boolean.parseBoolean yields false for null or any text other than "true"
        // (case-insensitive), so a missing marker is treated as unavailable.
        final boolean isIfawsAvailable = Boolean.parseBoolean(runtimeTaskContext.get("isIfawsAvailable"));
        
        if (isIfawsAvailable) {
            
            // The presence of an error entry, even an empty one, takes the failure branch.
            if (null == runtimeTaskContext.get("credentialsError")) {
                final String accessKeyId = runtimeTaskContext.get("accessKeyId");
                String secretKey = runtimeTaskContext.get("secretKey");
                String sessionToken = runtimeTaskContext.get("sessionToken");

                
                final AwsSessionCredentials sessionCredentials = AwsSessionCredentials.create(accessKeyId, secretKey, sessionToken);
                credentialsProvider = new AWSStaticSessionCredentialsProvider(sessionCredentials);
                
                
            } else {
                final String credentialsError = runtimeTaskContext.get("credentialsError");
                buildLogger.addErrorLogEntry("Failed to retrieve session credentials due to Identity Federation for AWS error: " + credentialsError );
                credentialsProvider = null;
                taskResultBuilder.failedWithError();
            }
            
        } else {
            buildLogger.addErrorLogEntry("Failed to retrieve session credentials due to Identity Federation for AWS app not being available.");
            credentialsProvider = null;
            taskResultBuilder.failedWithError();
        }
        return credentialsProvider;
    }


    /**
     * Builds credentials from the agent's EC2 instance profile, optionally exchanging them through
     * STS AssumeRole when a role ARN is configured. SDK errors while building are reported as task
     * failure with a null return.
     */
    private AwsCredentialsProvider createIamRoleAgentsCredentialsProvider(
            final CommonTaskContext commonTaskContext,
            final AwsActionClientConfiguration awsActionClientConfiguration,
            final BuildLogger buildLogger, final TaskResultBuilder taskResultBuilder) {
        AwsCredentialsProvider credentialsProvider; 
        
        final Map<String, String> credentialsParameters = awsActionClientConfiguration.getCredentialsParameters();
        // A blank or missing ROLE_ARN selects the plain instance profile; a non-blank one switches
        // to assuming that role.
        final String awsIamRoleAgentsRoleArn = credentialsParameters.get("ROLE_ARN");
        
        final boolean useRoleArn = StringUtils.isNotBlank(awsIamRoleAgentsRoleArn);
        
        // With asynchronous updates disabled, refreshing happens on the thread that asks for
        // credentials instead of on a background thread.
        final boolean refreshCredentialsAsync = false;
        final AwsCredentialsProvider ec2InstanceProfileCredentialsProvider = InstanceProfileCredentialsProvider.builder().asyncCredentialUpdateEnabled(refreshCredentialsAsync).build();
        
        try {
        
            if (useRoleArn) {
                
                // The session name includes the agent and instance, so assumed-role sessions from
                // different agents can be told apart.
                final String roleSessionName = getRoleSessionName(commonTaskContext);
                
                buildLogger.addBuildLogEntry("Using assume role session credentials provided by IAM Role EC2 (Agent), with role session name: " + roleSessionName );
                
                final ClientOverrideConfiguration clientConfiguration = createDefaultClientConfiguration();
                // The STS client authenticates with the instance profile and reuses the same retry
                // configuration as the task's own clients.
                final StsClient sts = StsClient.builder().credentialsProvider(ec2InstanceProfileCredentialsProvider).overrideConfiguration(clientConfiguration).build();
                
                
                // The provider repeats this AssumeRole request whenever it needs new credentials;
                // the duration comes from roleSessionDurationSecondsDefault.
                credentialsProvider = StsAssumeRoleCredentialsProvider.builder()
                    .stsClient(sts)
                    .refreshRequest(AssumeRoleRequest.builder()
                            .roleArn(awsIamRoleAgentsRoleArn)
                            .roleSessionName(roleSessionName)
                            .durationSeconds(roleSessionDurationSecondsDefault)
                            .build())
                  .build();
                
            } else {
                buildLogger.addBuildLogEntry("Using session credentials provided by IAM Role EC2 (Agent)." );
                credentialsProvider = ec2InstanceProfileCredentialsProvider;
            }
        } catch (SdkException ace) {
            buildLogger.addErrorLogEntry("Failed to retrieve session credentials by IAM Role for EC2.", ace);
            credentialsProvider = null;
            taskResultBuilder.failedWithError();
        }
        
        return credentialsProvider;
    }


    /**
     * Joins agent and instance with "@"; for agent 42 on instance i-0abc this gives "42@i-0abc",
     * and unresolved parts become "unknownAgent" or "unknownInstanceId".
     */
    private String getRoleSessionName(final CommonTaskContext commonTaskContext) {
        return getAgentId(commonTaskContext) + "@" + getInstanceId();
    }


    /**
     * Reads the instance ID from the EC2 instance metadata service. A blank response or any
     * RuntimeException leaves the fallback "unknownInstanceId", so a missing metadata endpoint
     * does not stop the task.
     */
    private String getInstanceId() {
        String resolvedInstanceId = "unknownInstanceId";
        
        // try-with-resources closes the metadata client after this single request.
        try (final Ec2MetadataClient client = Ec2MetadataClient.create()) {
            final Ec2MetadataResponse response = client.get("/latest/meta-data/instance-id");
            String instanceId = response.asString();
            
            log.debug("Found instanceId from metadata: " + instanceId);
            
            if (StringUtils.isNotBlank(instanceId)) {
                resolvedInstanceId = instanceId;
            }
            
        } catch (RuntimeException e) {
            log.error("Failed to retrieve instance id from metadata", e);
        }
        
        return resolvedInstanceId;
    }


    /**
     * Resolves the agent ID by substituting the Bamboo agent variable. An unchanged result or any
     * exception keeps "unknownAgent".
     */
    private String getAgentId(final CommonTaskContext commonTaskContext) {
        String agentId = "unknownAgent";
        
        final VariableSubstitutor variableSubstitutor = createVariableSubstitutor(commonTaskContext);
        
        try {
            String replacedAgentId = variableSubstitutor.substituteString(BAMBOO_AGENT_ID_VARIABLE);
            
            log.debug("Replaced agentId from variable: " + replacedAgentId);
            
            if (false == BAMBOO_AGENT_ID_VARIABLE.equals(replacedAgentId)) {
                agentId = replacedAgentId;
            }
        } catch (Exception e) {
            // could not replace value
            log.debug("Could not replace agentId variable: " + e.getMessage());
        }
        
        
        return agentId;
    }


    /**
     * Reads both overrides from the substitutor's variable contexts. The retry key is the fixed
     * "custom.aws.maxErrorRetry", independent of the configured variable namespace, and the third
     * argument of getAsInt is the value used when the variable is not usable.
     */
    protected void initializeAWSInteractionParams(final CommonTaskContext commonTaskContext, final BuildLogger buildLogger) {
        final VariableSubstitutor substitutor = createVariableSubstitutor(commonTaskContext);
        final Map<String, VariableDefinitionContext> variablesMap = substitutor.getVariableContexts();
        
        maxErrorRetry = BaseTaskConfigurator.getAsInt(variablesMap, "custom.aws.maxErrorRetry", AWSServiceWrapper.DEFAULT_MAX_ERROR_RETRY);
        buildLogger.addBuildLogEntry(String.format("Setting maxErrorRetry=%d", maxErrorRetry));
        
        // a global flag can override the default role session duration
        roleSessionDurationSecondsDefault = BaseTaskConfigurator.getAsInt(variablesMap, ROLE_SESSION_DURATION_SECONDS_DEFAULT_OVERRIDE_KEY, ROLE_SESSION_DURATION_SECONDS_DEFAULT);
   }
    /**
     * Called only after every earlier check has passed. By then credentialsProvider is non-null,
     * because each path that returns null also sets ERROR. region is null only when
     * isRegionRequired returned false and the region name was blank.
     */
    protected abstract TaskResult execute(final TaskResultBuilder taskResultBuilder,
            final ConfigurationMap configurationMap,
            final AwsActionModel actionModel,
            final BuildLogger buildLogger,
            final CommonTaskContext commonTaskContext,
            final AwsCredentialsProvider credentialsProvider,
            final ClientOverrideConfiguration clientConfiguration,
            final Region region) throws TaskException;

    /**
     * Override this method to indicate if a region specification is required to create/setup the AWS Client.
     * @return true iff a region is required.
     */
    protected boolean isRegionRequired() {
        // Returning true makes execute fail when the region name is blank.
        return true;
    }
    
    /**
     * Creates one variable per map entry in the map's iteration order, which also sets the order
     * of the log lines.
     */
    protected void createAndLogVariables(BuildLogger buildLogger, Map<String, String> entries)
    {
        for (String variableKey : entries.keySet()) {
            createAndLogSingleVariable(buildLogger, variableKey, entries.get(variableKey));
        }
    }
    
    /**
     * Stores the value under the namespaced key in the configured scope and logs it with the
     * "bamboo." prefix. For namespace "custom.aws" and key "instanceId", the stored name is
     * "custom.aws.instanceId" and the log shows "bamboo.custom.aws.instanceId".
     */
    protected void createAndLogSingleVariable(final BuildLogger buildLogger, final String variableKey, final String variableValue) {
        // Before execute has set up the variables, this only writes to the class logger and
        // nothing appears in the build log.
        if (null == variableContext) {
            log.error("Can't create variables, variableContext is not initialized.");
            return;
        }
        
        String namespacedVariableKey = prefixVariableNamespace(variableKey);
        
        // The "bamboo."-prefixed form is used only in the build log line below.
        String fullVariableKey = VARIABLE_PREFIX_BAMBOO + namespacedVariableKey;
        
        switch (variableScope) {
            case LOCAL:
                log.trace("Creating local variable: " + namespacedVariableKey);
                variableContext.addLocalVariable(namespacedVariableKey, variableValue);
                break;
            case RESULT:
                log.trace("Creating result variable: " + namespacedVariableKey);
                variableContext.addResultVariable(namespacedVariableKey, variableValue);
                break;
            // Any scope other than LOCAL or RESULT is logged as an error and falls back to a local
            // variable.
            default:
                log.error("Unknown variableScope: {}", variableScope.name());
                variableContext.addLocalVariable(namespacedVariableKey, variableValue);
                break;
        }
        
        buildLogger.addBuildLogEntry(String.format("... %s: %s (%s)", fullVariableKey, variableValue, variableScope));
    }
    
    /**
     * Formats a date in ISO 8601 basic form without milliseconds in UTC (pattern
     * yyyyMMdd'T'HHmmssZ, with Z printed as "Z"); null input gives null.
     */
    protected static String formatISODateTime(Date date) {
          if (null == date) {
              return null;
          }
        return new DateTime(date).toString(ISODateTimeFormat.basicDateTimeNoMillis().withZone(DateTimeZone.UTC));
    }

    /**
     * Adds a semicolon-joined list of the keys under variableKey, plus one entry per pair under
     * "variableKey.key". For "tags" with pairs Name=web and Env=prod, this gives tags="Name;Env"
     * (in map order), tags.Name="web" and tags.Env="prod"; an empty map gives an empty list.
     */
    protected void addKeyValueVariables(final Map<String, String> existingEntries, String variableKey, Map<String, String> keyValuePairs) {
        String variablePrefixKeys = variableKey.concat(".");
        
        final String topLevelCsv = keyValuePairs.keySet().stream().collect( Collectors.joining( ";" ) );
        existingEntries.put(variableKey, topLevelCsv);
        
        for (String key : keyValuePairs.keySet()) {
            existingEntries.put(variablePrefixKeys.concat(key), keyValuePairs.get(key));
        }
    }

    /**
     * Uses the current time, so each call produces a fresh set of timestamps.
     */
    public static Map<String, String> createIso8601VariableSubstitutionMap() {
        final DateTime dateTime = new DateTime();
        return createIso8601VariableSubstitutionMap(dateTime);
    }

    /**
     * Produces ten keys, each formatting the same instant in UTC, so all values describe one
     * moment; "basic" forms omit separators, "extended" forms include them, and the Milliseconds
     * variants add fractional seconds.
     */
    public static Map<String, String> createIso8601VariableSubstitutionMap(final DateTime dateTime) {
        final Map<String, String> variableSubstitutionMap = new HashMap<>(12);
        variableSubstitutionMap.put(VARIABLE_PREFIX_BRATARO_ISO8601 + "basicDate", dateTime.toString(ISODateTimeFormat.basicDate().withZone(DateTimeZone.UTC)));
        variableSubstitutionMap.put(VARIABLE_PREFIX_BRATARO_ISO8601 + "basicDateTimeMilliseconds", dateTime.toString(ISODateTimeFormat.basicDateTime().withZone(DateTimeZone.UTC)));
        variableSubstitutionMap.put(VARIABLE_PREFIX_BRATARO_ISO8601 + "basicDateTime", dateTime.toString(ISODateTimeFormat.basicDateTimeNoMillis().withZone(DateTimeZone.UTC)));
        variableSubstitutionMap.put(VARIABLE_PREFIX_BRATARO_ISO8601 + "basicTimeMilliseconds", dateTime.toString(ISODateTimeFormat.basicTime().withZone(DateTimeZone.UTC)));
        variableSubstitutionMap.put(VARIABLE_PREFIX_BRATARO_ISO8601 + "basicTime", dateTime.toString(ISODateTimeFormat.basicTimeNoMillis().withZone(DateTimeZone.UTC)));
        variableSubstitutionMap.put(VARIABLE_PREFIX_BRATARO_ISO8601 + "extendedDate", dateTime.toString(ISODateTimeFormat.date().withZone(DateTimeZone.UTC)));
        variableSubstitutionMap.put(VARIABLE_PREFIX_BRATARO_ISO8601 + "extendedDateTimeMilliseconds", dateTime.toString(ISODateTimeFormat.dateTime().withZone(DateTimeZone.UTC)));
        variableSubstitutionMap.put(VARIABLE_PREFIX_BRATARO_ISO8601 + "extendedDateTime", dateTime.toString(ISODateTimeFormat.dateTimeNoMillis().withZone(DateTimeZone.UTC)));
        variableSubstitutionMap.put(VARIABLE_PREFIX_BRATARO_ISO8601 + "extendedTimeMilliseconds", dateTime.toString(ISODateTimeFormat.time().withZone(DateTimeZone.UTC)));
        variableSubstitutionMap.put(VARIABLE_PREFIX_BRATARO_ISO8601 + "extendedTime", dateTime.toString(ISODateTimeFormat.timeNoMillis().withZone(DateTimeZone.UTC)));
        return variableSubstitutionMap;
    }
    
    protected String createRandomUuidClientToken() {
        final String clientToken = UUID.randomUUID().toString().replace("-", ""); // UUID without dashes, 32 chars
        return clientToken;
    }
    
    /**
     * Validation proceeds in order: missing context, a server-reported error, missing JSON, then
     * substitution and parsing. Each failure logs, marks the builder as failed and returns null,
     * which execute detects through the task state.
     */
    protected AwsActionModel extractActionModelFromRuntimeTaskContext(CommonTaskContext commonTaskContext, final BuildLogger buildLogger, final TaskResultBuilder taskResultBuilder) {
        final Map<String, String> runtimeTaskContext = commonTaskContext.getRuntimeTaskContext();
        
        if (null == runtimeTaskContext) {
            buildLogger.addErrorLogEntry("Missing runtime task context, can not extract action model");
            taskResultBuilder.failedWithError();
            return null;
        }
         
        // A blank error value is treated as no error.
        final String actionJsonError = runtimeTaskContext.get("actionJsonError"); // may be null or empty, if present contains error message
        
        if (StringUtils.isNotBlank(actionJsonError)) {
            buildLogger.addErrorLogEntry("Failed to retrieve action model due to server side error: " + actionJsonError);
            taskResultBuilder.failedWithError();
            return null;
        }
        
        final String actionJson = runtimeTaskContext.get("actionJson"); // the action model as JSON
        if (StringUtils.isBlank(actionJson)) {
            buildLogger.addErrorLogEntry("Missing action model JSON in runtime task context");
            taskResultBuilder.failedWithError();
            return null;
        }
        try {
            final VariableSubstitutor variableSubstitutor = createVariableSubstitutor(commonTaskContext);
            // Substitution runs on the raw JSON text before parsing, so variable references
            // anywhere in the JSON are resolved.
            String jsonString = variableSubstitutor.substituteString(actionJson);
            AwsActionModel actionModel = AwsActionModel.fromJsonString(jsonString);
            return actionModel;
        } catch (Exception e) { 
            buildLogger.addErrorLogEntry("Error parsing action model JSON: " + e.getMessage());
            taskResultBuilder.failedWithError();
            return null;
        }   
    }


    /**
     * Returns a new substitutor on each call, bound to the task's common context.
     */
    protected VariableSubstitutor createVariableSubstitutor(final CommonTaskContext commonTaskContext) {
        // standard substitutor for the task's common context
        VariableSubstitutor variableSubstitutor = customVariableContext.getVariableSubstitutorFactory().newSubstitutorForCommonContext(commonTaskContext.getCommonContext());

        return variableSubstitutor;
    }

    /**
     * Must run before any createAndLogSingleVariable call; execute invokes it once before the
     * subclass runs.
     */
    private void initializeVariablesParams(final CommonTaskContext commonTaskContext, final BuildLogger buildLogger) {
        initializeVariableContext(commonTaskContext);
        initializeVariableScope(commonTaskContext);
        initializeVariableNamespace(commonTaskContext);
    }

    private void initializeVariableContext(final CommonTaskContext commonTaskContext) {
        variableContext = commonTaskContext.getCommonContext().getVariableContext();
    }

    /**
     * Parses the configured scope with Enum.valueOf, which is case-sensitive; an unknown value
     * such as "local" is logged and the default scope is kept.
     */
    protected void initializeVariableScope(final CommonTaskContext commonTaskContext) {
        VariableScope scope = BaseTaskConfigurator.VARIABLE_SCOPE_DEFAULT;
        
        final ConfigurationMap configurationMap = commonTaskContext.getConfigurationMap();
        final String variableScopeString = configurationMap.get("variableScope");
        if (StringUtils.isNotBlank(variableScopeString)) {
            try {
                scope = VariableScope.valueOf(variableScopeString);
            } catch (Exception e) {
                log.error("Failed to parse scope string to VariableScope enum value: " + variableScopeString, e);
            }
        }
        variableScope = scope;
    }


    /**
     * A blank or missing "variableNamespace" field keeps "custom.aws".
     */
    protected void initializeVariableNamespace(final CommonTaskContext commonTaskContext) {
        String namespace = "custom.aws";
        
        final ConfigurationMap configurationMap = commonTaskContext.getConfigurationMap();
        final String prefixOverride = configurationMap.get("variableNamespace");
        if (StringUtils.isNotBlank(prefixOverride)) {
            namespace = prefixOverride;
        }
        variableNamespace = namespace; 
    }
    
    /**
     * Joins namespace and postfix with exactly one dot in the usual cases: "my.ns" with "id" and
     * "my.ns." with ".id" both give "my.ns.id".
     */
    protected String prefixVariableNamespace(String postfix) {
        String namespace = variableNamespace;
        
        if  (!StringUtils.endsWith(namespace, ".")) {
            namespace = namespace + ".";
        }
        
        // Only one leading dot is removed, so "..id" leaves ".id" after the namespace's own dot.
        if (postfix.startsWith(".")) {
            postfix = StringUtils.removeStart(postfix, ".");
        }
        
        return namespace.concat(postfix);
    }
    
}
