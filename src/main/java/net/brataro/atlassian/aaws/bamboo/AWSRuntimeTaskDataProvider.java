/*
 * Builds the string map of runtime data for an AWS task definition. It works in four steps, in
 * this order. First it parses the stored action model into JSON, or records why parsing failed.
 * Second it adds the license status, computed in its own transaction. Third, only for models whose
 * credentials type is IFAWS_CONNECTOR, it resolves the connector id, substituting variables when
 * needed, and asks the connector service for STS credentials in a second transaction. Last it adds
 * the plugin's implementation version. Every step after the first works whether or not the action
 * model parsed, because the credentials step only receives the parsed model or null.
 */
package net.brataro.atlassian.aaws.bamboo;

import com.atlassian.bamboo.serialization.WhitelistedSerializable;
import com.atlassian.bamboo.task.RuntimeTaskDataProvider;
import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.bamboo.task.runtime.RuntimeTaskDefinition;
import com.atlassian.bamboo.v2.build.CommonContext;
import com.atlassian.bamboo.variable.CustomVariableContext;
import com.atlassian.bamboo.variable.substitutor.VariableSubstitutor;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import java.util.HashMap;
import java.util.Map;

import net.brataro.atlassian.aaws.ao.ActionRepository;
import net.brataro.atlassian.dry.ifaws.AWSConnectorServiceAccessor;
import net.brataro.atlassian.dry.licensing.LicenseCheck;
import net.brataro.atlassian.dry.licensing.LicenseException;
import net.brataro.atlassian.ifaws.api.AWSConnectorScope;
import net.brataro.atlassian.ifaws.api.AWSConnectorService2;
import net.brataro.atlassian.ifaws.api.STSCredentialsDTO;
import net.brataro.aws.dry.action.AwsActionClientConfiguration;
import net.brataro.aws.dry.action.AwsActionCredentialsType;
import net.brataro.aws.dry.action.AwsActionModel;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AWSRuntimeTaskDataProvider implements RuntimeTaskDataProvider  {
	private static final Logger log = LoggerFactory
			.getLogger(AWSRuntimeTaskDataProvider.class);
	/**
	 * Keys written into the map that populateRuntimeTaskData returns. Values are plain strings, so
	 * boolean flags use the literal "true" and "false".
	 */
	public static final String ACTION_JSON_KEY = "actionJson";
	public static final String ACTION_JSON_ERROR_KEY = "actionJsonError";
	public static final String CREDENTIALS_ERROR_KEY = "credentialsError";
	public static final String SESSION_TOKEN_KEY = "sessionToken";
	public static final String SECRET_KEY_KEY = "secretKey";
	public static final String ACCESS_KEY_ID_KEY = "accessKeyId";
	public static final String IS_IFAWS_AVAILABLE_KEY = "isIfawsAvailable";
	public static final String IS_VALID_LICENSE_KEY = "isValidLicense";
	public static final String IS_VALID_LICENSE_TRUE = "true";
	public static final String IS_VALID_LICENSE_FALSE = "false";
	public static final String LICENSE_ERROR_MESSAGE_KEY = "licenseErrorMessage";
	public static final String PLUGIN_VERSION_ON_SERVER_KEY = "pluginVersion";
	private final LicenseCheck licenseCheck;
	private final AWSConnectorServiceAccessor awsConnectorServiceAccessor;
    private final TransactionTemplate transactionTemplate;
    protected final CustomVariableContext customVariableContext;
    private final ActionRepository actionRepository;
	
	public AWSRuntimeTaskDataProvider(LicenseCheck licenseCheck,
			AWSConnectorServiceAccessor awsConnectorServiceAccessor,
            TransactionTemplate transactionTemplate,
            CustomVariableContext customVariableContext,
            ActionRepository actionRepository) {
		this.licenseCheck = licenseCheck;
		this.awsConnectorServiceAccessor = awsConnectorServiceAccessor;
		this.transactionTemplate = transactionTemplate;
		this.customVariableContext = customVariableContext;
		this.actionRepository = actionRepository;
	}

    @NotNull
    @Override
    public Map<String, String> populateRuntimeTaskData(
            @NotNull final TaskDefinition taskDefinition,
            @NotNull final CommonContext commonContext) {
    	log.trace("Begin populateRuntimeTaskData() (outside TX)");
    	final Map<String, String> resultMap = new HashMap<String, String>();
    	AwsActionModel actionModel = null;
		Map<String, String> configurationMap = taskDefinition
				.getConfiguration();
		// A parse failure does not abort the method. The message goes under actionJsonError and
		// actionModel stays null, and a null model later skips the credentials lookup entirely.
		try {
			actionModel = extractActionModelFromConfiguration(configurationMap);
			resultMap.put(ACTION_JSON_KEY, actionModel.toJsonString());
		} catch (Exception e) {
			String errorMessage = "Failed to extract action model from configuration";
			// Keeps the generic text when the exception carries no message.
			if (null != e.getMessage()) {
				errorMessage = e.getMessage();
			}
			log.error(errorMessage, e);
			resultMap.put(ACTION_JSON_ERROR_KEY, errorMessage);
		}
		// A final copy is needed so the anonymous callback below can capture the possibly null
		// model.
		final AwsActionModel finalActionModel = actionModel;
		// Reads the license state in its own transaction, separate from the credentials lookup
		// below.
		try {
			Map<String, String> licenseInformationResultMap = transactionTemplate.execute(new TransactionCallback<Map<String, String>>() {
		    	@Override
		        public Map<String,String> doInTransaction() {
		    		log.trace("Begin doInTransaction() (inside TX for populateRuntimeTaskDataLicenseInformation)");
		    		Map<String, String> data = new HashMap<String, String>();
					populateRuntimeTaskDataLicenseInformation(data);
		    		log.trace("End doInTransaction() (inside TX for populateRuntimeTaskDataLicenseInformation)");
		    		return data;
		    	}
		    });
			resultMap.putAll(licenseInformationResultMap);
		} catch (RuntimeException e) {
			resultMap.put(IS_VALID_LICENSE_KEY, IS_VALID_LICENSE_TRUE);
			log.warn("Unexpected exception during license check:", e);
		}
		// This transaction is not wrapped in a try. Only exceptions from getCredentials are caught
		// inside the helper, so any other RuntimeException, for example from variable
		// substitution, leaves populateRuntimeTaskData.
		Map<String, String> ifawsCredentialsResultMap = transactionTemplate.execute(new TransactionCallback<Map<String, String>>() {
	    	@Override
	        public Map<String,String> doInTransaction() {
	    		log.trace("Begin doInTransaction() (inside TX for populateRuntimeTaskDataIfawsCredentials)");
	    		Map<String, String> data = new HashMap<String, String>();
				populateRuntimeTaskDataIfawsCredentials(taskDefinition, commonContext, finalActionModel, data);
	    		log.trace("End doInTransaction() (inside TX for populateRuntimeTaskDataIfawsCredentials)");
	    		return data;
	    	}
	    });
		resultMap.putAll(ifawsCredentialsResultMap);
		
		log.trace("Before adding ImplementationVersion");
		// Package.getImplementationVersion reads the jar manifest and returns null when no version
		// entry is present. In that case the key maps to null.
		resultMap.put(PLUGIN_VERSION_ON_SERVER_KEY,
				AWSRuntimeTaskDataProvider.class.getPackage()
						.getImplementationVersion());
		log.trace("After adding ImplementationVersion");
		log.trace("End populateRuntimeTaskData() (outside TX)");
		return resultMap;
    }
    
	/**
	 * Writes isValidLicense as "true" when ensureValidLicense returns. On a LicenseException it
	 * writes "false" and adds the readable error text under licenseErrorMessage.
	 */
	private void populateRuntimeTaskDataLicenseInformation(Map<String, String> data) {
		try {
			licenseCheck.ensureValidLicense();
			data.put(IS_VALID_LICENSE_KEY, IS_VALID_LICENSE_TRUE);
		} catch(LicenseException le) {
			data.put(IS_VALID_LICENSE_KEY, IS_VALID_LICENSE_FALSE);
			data.put(LICENSE_ERROR_MESSAGE_KEY, licenseCheck.getErrorMessageText(le));
		}
	}
	
	/**
	 * Writes nothing unless the model's client configuration uses IFAWS_CONNECTOR credentials.
	 * Otherwise it records availability and then either the three credential values or a single
	 * credentialsError message, returning early at the first failure.
	 */
	private void populateRuntimeTaskDataIfawsCredentials(TaskDefinition taskDefinition, CommonContext commonContext,
			AwsActionModel actionModel, Map<String, String> data) {
	
		boolean isIfawsCredentialsSource = false;
		AwsActionClientConfiguration clientConfiguration = null;
		if (null != actionModel) {
			clientConfiguration = actionModel.getClientConfiguration();
			isIfawsCredentialsSource = 
					null != clientConfiguration &&
					AwsActionCredentialsType.IFAWS_CONNECTOR.equals(clientConfiguration.getCredentialsType());
		}
		if (isIfawsCredentialsSource) {
			AWSConnectorService2 awsConnectorService2 = awsConnectorServiceAccessor.getAWSConnectorService();
			// The connector service may be unavailable. The task then only learns that the
			// connector service is unavailable, and no credentials or error message is added.
			if (null == awsConnectorService2) {
				data.put(IS_IFAWS_AVAILABLE_KEY, "false");
				return;
			}
			data.put(IS_IFAWS_AVAILABLE_KEY, "true");
			String awsConnectorId = clientConfiguration.getConnectorId();
			// A substitution result identical to the input means the variable could not be
			// resolved. The message names the variable with one leading "$" removed.
			if (BaseTaskConfigurator.isVariable(awsConnectorId)) {
				VariableSubstitutor variableSubstitutor = createVariableSubstitutor(commonContext);
				String awsConnectorIdSubstituted = variableSubstitutor.substituteString(awsConnectorId);
				if (awsConnectorIdSubstituted.equals(awsConnectorId)) {
					String strippedAwsConnectorIdVariable = StringUtils.removeStart(awsConnectorId, "$");
					String message = "Could not resolve variable '" + strippedAwsConnectorIdVariable
							+ "', please review your Connector variable configuration";
					data.put(CREDENTIALS_ERROR_KEY, message);
					return;
				}
				awsConnectorId = awsConnectorIdSubstituted;
			}
			// Catches a connector id that is null, empty or whitespace only, whether configured
			// that way or produced by substitution.
			if (StringUtils.isNotBlank(awsConnectorId)) {
				try {
					STSCredentialsDTO stsCredentials = awsConnectorService2.getCredentials(awsConnectorId,
							AWSConnectorScope.SYSTEM);
					// The service returning null is reported as an unknown connector id rather
					// than as an exception.
					if (null != stsCredentials) {
						data.put(ACCESS_KEY_ID_KEY, stsCredentials.getAccessKeyId());
						data.put(SECRET_KEY_KEY, stsCredentials.getSecretAccessKey());
						data.put(SESSION_TOKEN_KEY, stsCredentials.getSessionToken());
					} else {
						data.put(CREDENTIALS_ERROR_KEY, "Unknown connector id " + awsConnectorId);
					}
				} catch (RuntimeException e) {
					// If the exception has no message, credentialsError maps to null.
					data.put(CREDENTIALS_ERROR_KEY, e.getMessage());
				}
			} else {
				data.put(CREDENTIALS_ERROR_KEY,
						"Could not retrieve AWS Connector Id, please review your Connector selection or variable configuration");
			}
		}
		
	}
    
    /**
     * Adds no serializable runtime data. The empty map is sized 0 because nothing is ever put into
     * it.
     */
    public Map<String, WhitelistedSerializable> createRuntimeTaskData(RuntimeTaskDefinition runtimeTaskDefinition, CommonContext commonContext) {
    	Map<String, WhitelistedSerializable> resultMap = new HashMap<String, WhitelistedSerializable>(0);
    	return resultMap;
    } 
    
    /**
     * Nothing to process after the task runs.
     */
    public void processRuntimeTaskData(RuntimeTaskDefinition runtimeTaskDefinition, CommonContext commonContext) {
    	
    }
    
	/**
	 * Reads the JSON under the "actionModel" key. When the configuration is marked as using legacy
	 * Active Objects storage, the JSON is loaded through the repository instead. Any parse failure
	 * is rethrown as a RuntimeException with the cause's message appended: a cause with message
	 * "bad token" gives "Failed to extract ActionModel from JSON string: bad token".
	 */
	private AwsActionModel extractActionModelFromConfiguration(
			Map<String, String> configurationMap) {
		String actionModelJson = configurationMap.get("actionModel");
		if (AutomateWithAWSTaskConfigurator.usesLegacyActiveObjectStorage(configurationMap)) {
			actionModelJson = AutomateWithAWSTaskConfigurator.loadActionModelFromLegacyActiveObjectStorage(
					configurationMap, actionRepository);
		}
		try {
			AwsActionModel actionModel = AwsActionModel.fromJsonString(actionModelJson);
			return actionModel;
		} catch (Exception e) {
			String errorMessage = "Failed to extract ActionModel from JSON string";
			if (null != e.getMessage()) {
				errorMessage = errorMessage + ": " + e.getMessage();
			}
			throw new RuntimeException(errorMessage, e);
		}
	}
	
	/**
	 * Each call builds a new substitutor bound to the given build context, so variables resolve
	 * against that context.
	 */
	private VariableSubstitutor createVariableSubstitutor(final CommonContext commonContext) {
		VariableSubstitutor variableSubstitutor = customVariableContext.getVariableSubstitutorFactory()
				.newSubstitutorForCommonContext(commonContext);
		return variableSubstitutor;
	}
}
