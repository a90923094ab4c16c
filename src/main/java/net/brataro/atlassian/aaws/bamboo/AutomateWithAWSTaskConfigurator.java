/*
 * Backs the task's configuration form: it fills the edit form from a stored action model,
 * validates submitted values and turns them into the task configuration map. The stored form is an
 * AwsActionModel serialized as JSON under "actionModel"; configurations tagged with version "1",
 * or untagged ones carrying an "actionId", are read from the ActionRepository instead. On save,
 * submitted values are laid over the previous model, serialized back and stored, and actionId is
 * removed. validate builds the same model from the submitted values alone to check that
 * checkResponse is set only for actions, and Lambda invocation types, whose response can be
 * evaluated. actionRepository comes in through its setter and is needed only for legacy
 * configurations.
 */
package net.brataro.atlassian.aaws.bamboo;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.bamboo.utils.error.ErrorCollection;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import net.brataro.atlassian.aaws.ao.ActionDTO;
import net.brataro.atlassian.aaws.ao.ActionRepository;
import net.brataro.atlassian.aaws.dry.LambdaInvokeRequestSerializationProxy;
import net.brataro.atlassian.dry.aui.AuiMessage;
import net.brataro.aws.dry.AWSServiceWrapper;
import net.brataro.aws.dry.action.AbstractAwsActionRunner;
import net.brataro.aws.dry.action.AwsAction;
import net.brataro.aws.dry.action.AwsActionClientConfiguration;
import net.brataro.aws.dry.action.AwsActionCredentialsType;
import net.brataro.aws.dry.action.AwsActionModel;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.services.lambda.model.InvocationType;
import software.amazon.awssdk.services.lambda.model.InvokeRequest;

/**
 * Handles configuration of the task.
 *
 */
public class AutomateWithAWSTaskConfigurator extends BaseTaskConfigurator {

	private static final Logger log = LoggerFactory.getLogger(AutomateWithAWSTaskConfigurator.class);

	/**
	 * Stays null until setActionRepository is called; a legacy load then fails in getById, is
	 * logged, and ends in the "Failed to load ActionDTO" exception.
	 */
	private ActionRepository actionRepository;
	
	public static final String PARAMETERS_TEMPLATE = "parametersTemplate";
	public static final String CHECK_RESPONSE = "checkResponse";
	public static final String ACTION_ID_KEY = "actionId"; // legacy Active Object (ActionDTO) key
	/**
	 * Configuration key whose value is the JSON form of the AwsActionModel, read back by the edit
	 * form and by the next save.
	 */
	public static final String ACTION_MODEL_KEY = "actionModel";
	
	/**
	 * Form field names handed to the base class through getFieldCollection.
	 */
	private static final Set<String> FIELD_COLLECTION = Set.of("resourceAction", PARAMETERS_TEMPLATE, CHECK_RESPONSE);
	
	public void setActionRepository(ActionRepository actionRepository) {
		this.actionRepository = actionRepository;
    }
		
	@Override
	protected Set<String> getFieldCollection() {
		return FIELD_COLLECTION;
	}
	
	@Override
	protected Map<String, String> getRegionMap() {
		boolean sorted = true;
		return AWSServiceWrapper.createRegionMapForService(null, sorted);
	}

	@Override
	public void populateContextForCreate(@NotNull Map<String, Object> context) {
		super.populateContextForCreate(context);
		// The same select map also supplies the edit form's action label and the model's display
		// name.
		context.put("resourceActions", AwsAction.DEFAULT_ACTION_SELECT_MAP);
	}

	@Override
	public void populateContextForEdit(@NotNull Map<String, Object> context,
									   @NotNull TaskDefinition taskDefinition) {
		super.populateContextForEdit(context, taskDefinition);
		populateContextForEditFromActionModel(context, taskDefinition);
	}
	
	/**
	 * Fills form fields from the stored model. If a legacy load fails, only an error message is
	 * added and no field is set. If JSON parsing fails, the skeleton is used instead, so the form
	 * shows no action, an empty template and an empty client configuration alongside the error.
	 */
	private void populateContextForEditFromActionModel(Map<String, Object> context,
									   TaskDefinition taskDefinition) {
		Map<String, String> currentConfiguration = taskDefinition.getConfiguration();

		String actionModelJson = currentConfiguration.get(ACTION_MODEL_KEY);
		
		if (usesLegacyActiveObjectStorage(currentConfiguration)) {
			// fallback to Active Objects for legacy configuration
			//   fails if actionRepository is not available (relies on injection at runtime)
			try {
				actionModelJson  = loadActionModelFromLegacyActiveObjectStorage(currentConfiguration, actionRepository);
			} catch (Exception e) {
				logAndAddErrorMessage(context, e.getMessage());
				return;
			}
		}
		
		// create an empty action model "skeleton"
		AwsActionModel actionModel = initializeEmptyActionModel();
		try {
			actionModel = AwsActionModel.fromJsonString(actionModelJson, true);
		} catch (Exception e) {
			String message = "Failed to extract ActionModel from JSON string";
			logAndAddErrorMessage(context, message, e);
		}

		String resourceAction = actionModel.getAction();
		context.put("resourceAction", resourceAction);
		// hidden field mirrors the selected action
		context.put("resourceActionHidden", resourceAction);
		// The label is also null when the stored action is not a key of the select map.
		context.put("resourceActionLabel", null == resourceAction ? null : AwsAction.DEFAULT_ACTION_SELECT_MAP.get(resourceAction));
		
		// add parameters template from AwsActionModel
		context.put(PARAMETERS_TEMPLATE, actionModel.getParametersTemplate());
		
		// populate fields associated with client configuration
		if (null == actionModel.getClientConfiguration()) {
			// the skeleton, or a stored model without one, is shown with an empty client configuration
			actionModel.setClientConfiguration(new AwsActionClientConfiguration());
		}
		AwsActionClientConfiguration clientConfiguration = actionModel.getClientConfiguration();
		
		// String.valueOf turns a null credentials type into "null", which falls to the default
		// branch; switching on a null String directly would throw a NullPointerException.
		switch (String.valueOf(clientConfiguration.getCredentialsType())) {
			case "IFAWS_CONNECTOR":
				context.put("awsCredentialsSource", "IFAWS_CONNECTOR");
				
				String connectorId = clientConfiguration.getConnectorId();
				// A variable reference is shown by selecting the AWS_CONNECTOR_VARIABLE_KEY option
				// and placing the reference in the variable field;
				// updateActionModelWithSubmittedValues reverses this mapping on save.
				if (isVariable(connectorId)) {
					context.put("awsConnectorId", "AWS_CONNECTOR_VARIABLE_KEY");
					context.put("awsConnectorIdVariable", connectorId);
				} else {
					// assume connectorId is actually a literal value
					context.put("awsConnectorId", connectorId);
				}
				
		
				break;
			// The stored INSTANCE_PROFILE type maps to the form value IAM_ROLE_AGENTS, the reverse
			// of the mapping applied on save.
			case "INSTANCE_PROFILE":
				context.put("awsCredentialsSource", "IAM_ROLE_AGENTS");

				Map<String, String> credentialsParameters = clientConfiguration.getCredentialsParameters();
				String roleArn = credentialsParameters.get("ROLE_ARN");
				
				if (StringUtils.isNotBlank(roleArn)) {
					context.put("awsIamRoleAgentsArn", roleArn);
				}
					
				break;
			default:
				String message = "Missing credentials type definition in persisted AwsActionClientConfiguration";
				logAndAddErrorMessage(context, message);
				break;
		}
		
		String selectedRegion = clientConfiguration.getRegion();
		
		// Same split as for the connector: a variable region selects useResourceRegionVariable and
		// fills the variable field, which the save path maps back.
		if (BaseTaskConfigurator.isVariable(selectedRegion)) {
			context.put("resourceRegion", "useResourceRegionVariable");
			context.put("resourceRegionVariable", selectedRegion);
		} else {
			context.put("resourceRegion", selectedRegion);
		}
	}

	@Override
	public void validate(@NotNull ActionParametersMap params, @NotNull ErrorCollection errorCollection) {
		super.validate(params, errorCollection);
		validateCheckResponseConditions(params, errorCollection);
	}

	/**
	 * Checks run in order and each failure adds one error and returns: the action must be
	 * condition-capable, must be a known AwsAction, and must be one of the cases accepted below.
	 * The model is built from the submitted values alone (no previous JSON), so only what the user
	 * submitted is checked.
	 */
	private void validateCheckResponseConditions(ActionParametersMap params, ErrorCollection errorCollection) {
		
		boolean checkResponse = params.getBoolean("checkResponse");
		
		if (checkResponse) {
			AwsActionModel actionModel = createOrUpdateActionModel(params, null);
			
			if (!AbstractAwsActionRunner.isConditionCapableAction(actionModel.getAction())) {
				String [] args = {actionModel.getAction()};
				errorCollection.addError(
						CHECK_RESPONSE, getI18nBean().getText("net.brataro.atlassian.aaws.task.checkResponse.errorNoResponseAction", args));
				return; // short-circuit testing (missing response doesn't require additional testing)
			}
			
			AwsAction configuredAction = AwsAction.fromKey(actionModel.getAction());
			
			if (null == configuredAction) {
				String [] args = {actionModel.getAction()};
				errorCollection.addError(
						"resourceAction", getI18nBean().getText("net.brataro.atlassian.aaws.task.taskAction.error", args));
				return;
			}
			
			// A Lambda invoke additionally needs a usable template; the default branch rejects any
			// other action even when isConditionCapableAction accepted it.
			switch (configuredAction) {
				case LAMBDA_INVOKE:
					boolean isValid = isValidLambdaAction(actionModel, errorCollection);
					if (!isValid) {
						// trigger short-circuit evaluation (action configuration error does not require additional testing)
						return;
					}
					break;
				case STEPFUNCTIONS_START_SYNC:
				case SYSTEMSMANAGER_PARAMETER_GET:
					// action supports response condition evaluation
					break;
				default:
					String [] args = {configuredAction.getKey()};
					String errorMessage = getI18nBean().getText("net.brataro.atlassian.aaws.task.checkResponse.errorNoResponseAction", args);
					errorCollection.addError("checkResponse", errorMessage);
					return; // trigger short-circuit evaluation
	        }
		}
	}

	/**
	 * Parses the parameters template into a LambdaInvokeRequestSerializationProxy, converts it to
	 * an InvokeRequest and accepts only the RequestResponse invocation type, the synchronous
	 * Lambda invocation that returns the function's response. Any other type, including an unset
	 * one, adds errorUnusableLambdaInvocationType; any parse or conversion exception adds
	 * errorParsing with the exception's message.
	 */
	private boolean isValidLambdaAction(AwsActionModel awsActionModel, ErrorCollection errorCollection) {
		ObjectMapper objectMapper = AbstractAwsActionRunner.initializeObjectMapper();
		
		try {						
			LambdaInvokeRequestSerializationProxy lambdaInvokeRequestSerializationProxy = 
					objectMapper.readValue(awsActionModel.getParametersTemplate(), LambdaInvokeRequestSerializationProxy.class);
			
			// obtain request to verify extracted invocation settings
			InvokeRequest invokeRequest = lambdaInvokeRequestSerializationProxy.toInvokeRequest();
			
			String [] args = new String[] { invokeRequest.invocationTypeAsString() };
			if (InvocationType.REQUEST_RESPONSE.toString().equals(invokeRequest.invocationTypeAsString())) {
				return true;
			} else {
				String errorMessage = getI18nBean()
						.getText("net.brataro.atlassian.aaws.task.parametersTemplate.errorUnusableLambdaInvocationType", args);
				errorCollection.addError("parametersTemplate", errorMessage);
				
				return false;
			}
		} catch (Exception e) {
			String [] args = new String[] { e.getMessage() };
			String errorMessage = getI18nBean()
					.getText("net.brataro.atlassian.aaws.task.parametersTemplate.errorParsing", args);
			errorCollection.addError("parametersTemplate", errorMessage);
			
			return false;
		}
					
	}

	private void logAndAddErrorMessage(Map<String, Object> context, String message) {
		logAndAddErrorMessage(context, message, null);
	}
	
	/**
	 * Logs with the stack trace when a throwable is given, then adds an AUI error message titled
	 * "Configuration Error" to the form context.
	 */
	private void logAndAddErrorMessage(Map<String, Object> context, String message, Throwable e) {
		if (null != e) {
			log.error(message, e);
		} else {
			log.error(message);
		}
		AuiMessage auiMessage = new AuiMessage(AuiMessage.Type.ERROR);
		auiMessage.setTitle("Configuration Error");
		auiMessage.setMessage(message);
		addMessage(context, auiMessage);
	}
	
	/**
	 * The region fields are removed because the region is stored inside the action model's client
	 * configuration. CHECK_RESPONSE is kept only for condition-capable actions, so for other
	 * actions the task finds no key and skips condition evaluation. If the previous legacy model
	 * cannot be loaded, the error is logged and the model is built without it, which gives it a
	 * new creation date.
	 */
	@Override
	@NotNull
	public Map<String, String> generateTaskConfigMap(@NotNull final ActionParametersMap params, @Nullable final TaskDefinition previousTaskDefinition) {
		
		// obtain "super" configuration without formating specific Action configuration values
		Map<String, String> config = super.generateTaskConfigMapWithoutActionParameters(params, previousTaskDefinition);
		config.remove("resourceRegion");
		config.remove("resourceRegionVariable");
			
		if (params.containsKey(CHECK_RESPONSE)) {
			String resourceAction = extractResourceAction(params);
			// only configure response checking if action is valid for response condition evaluation
			if (AbstractAwsActionRunner.isConditionCapableAction(resourceAction)) {
				config.put(CHECK_RESPONSE, params.getString(CHECK_RESPONSE));
			}
		}
		
		config.put("variableScope", params.getString("variableScope"));
		config.put("variableNamespace", params.getString("variableNamespace"));
		
		/*
		 * populate Action configuration (including configuration dependant from previous configuration
		 * (copy unmodifiable attributes from previous configuration)
		 */
		String previousActionModelJson = null;
		if (null != previousTaskDefinition) {
			Map<String, String> previousConfiguration = previousTaskDefinition.getConfiguration();
			previousActionModelJson = previousConfiguration.get(ACTION_MODEL_KEY);
			
			// fallback to loading from Active Objects if using legacy configuration
			if (usesLegacyActiveObjectStorage(previousConfiguration)) {
				try {
					previousActionModelJson = loadActionModelFromLegacyActiveObjectStorage(previousConfiguration, actionRepository);
				} catch (Exception e) {
					log.error("Failed to load previous configuration from legacy active objects storage", e);
				}
			}
		}
		populateAndPersistAction(config, params, previousActionModelJson);

		return config;
	}

	/**
	 * If serialization fails, the previous JSON is stored unchanged, which may be null when there
	 * was no previous configuration.
	 */
	private void populateAndPersistAction(Map<String, String> config, ActionParametersMap params, String previousActionModelJson) {
		String actionModelJson;
			
		// transform configuration into ActionModel
		AwsActionModel actionModel = createOrUpdateActionModel(params, previousActionModelJson);
		
		// persist updated ActionModel
		actionModelJson = previousActionModelJson;
		// populate JSON shaped ActionModel from ActionModel object
		try {
			actionModelJson = actionModel.toJsonString();
		} catch (Exception e) {
			log.error("Failed to serialize updated AwsActionModel to JSON representation: ", e);
		}
					
		config.put(ACTION_MODEL_KEY, actionModelJson);
		
		// cover case of existing AO action being (re)submitted as ActionModel
		//   as only the ActionModel is considered moving forward, discard existing ActionID
		//   if we don't do this the view may resolve as if persisted using "legacy" Active Objects
		config.remove(ACTION_ID_KEY);
	}

	/**
	 * Starts from the previous model when its JSON is non-blank and parses; a parse failure is
	 * logged and the empty skeleton is used. Submitted values are applied afterwards so they
	 * override the stored ones.
	 */
	private AwsActionModel createOrUpdateActionModel(ActionParametersMap params, String previousActionModelJson) {
		
		// start with previous or empty ActionModel
		AwsActionModel actionModel = initializeEmptyActionModel();
		if (StringUtils.isNotBlank(previousActionModelJson)) {
			try {
				actionModel = AwsActionModel.fromJsonString(previousActionModelJson);
			} catch (Exception e) {
				log.error("Failed to extract AwsActionModel from previous JSON representation: ", e);
			}
		}

		// perform overrides after potentially "reloading" previous AwsActionModel
		updateActionModelWithSubmittedValues(params, actionModel);
		
		return actionModel;
	}

	/**
	 * Credentials are changed only for the two known sources; any other value leaves the previous
	 * client configuration's credentials in place. Choosing the connector source empties the
	 * credentials parameters, so a role ARN stored earlier does not survive.
	 */
	private void updateActionModelWithSubmittedValues(ActionParametersMap params, AwsActionModel actionModel) {
		
		actionModel.setAction(extractResourceAction(params));
		
		if (null == actionModel.getClientConfiguration()) {
			// ensure valid action model does not carry null values
			actionModel.setClientConfiguration(new AwsActionClientConfiguration());
		}
		AwsActionClientConfiguration clientConfiguration = actionModel.getClientConfiguration();
		
		String awsCredentialsSource = params.getString("awsCredentialsSource");
		if ("IFAWS_CONNECTOR".equals(awsCredentialsSource)) {
			
			clientConfiguration.setCredentialsType(AwsActionCredentialsType.IFAWS_CONNECTOR);
			String awsConnectorId = params.getString("awsConnectorId");
			if ("AWS_CONNECTOR_VARIABLE_KEY".equals(awsConnectorId)) {
				String connectorVariable = params.getString("awsConnectorIdVariable");
				clientConfiguration.setConnectorId(connectorVariable);
			} else {
				clientConfiguration.setConnectorId(awsConnectorId);
			}
			clientConfiguration.setCredentialsParameters(new HashMap<String, String>());
		} else if ("IAM_ROLE_AGENTS".equals(awsCredentialsSource)) {
			
			clientConfiguration.setCredentialsType(AwsActionCredentialsType.INSTANCE_PROFILE);
			Map<String, String> credentialsParameters = new HashMap<String, String>();
			
			String roleArn = params.getString("awsIamRoleAgentsArn");
			if (StringUtils.isNotBlank(roleArn)) {
				credentialsParameters.put("ROLE_ARN", roleArn);
			}
			
			clientConfiguration.setCredentialsParameters(credentialsParameters);
		}
		
		// The region is always overwritten: with the variable text when useResourceRegionVariable
		// is chosen, otherwise with the selected value, which may be null.
		String selectedRegion = params.getString("resourceRegion");
		if ("useResourceRegionVariable".equals(selectedRegion)) {
			clientConfiguration.setRegion(params.getString("resourceRegionVariable"));
		} else {
			clientConfiguration.setRegion(selectedRegion); 
		}
		
		
		// An absent template key keeps the previous template; for a new model that is the
		// skeleton's empty string.
		if (params.containsKey(PARAMETERS_TEMPLATE)) {
			// only populate if present
			actionModel.setParametersTemplate(params.getString(PARAMETERS_TEMPLATE));
		}	
		
		// Formatted in UTC; the creation date is set only while blank, so it survives later saves,
		// while the updated date changes on each call.
		String currentDateString = DateFormatUtils.format(new Date(), "yyyy-MM-dd'T'HH:mm.ss.SSS'Z'", TimeZone.getTimeZone("UTC"));
		if (StringUtils.isBlank(actionModel.getCreationDate())) {
			// new model: set creation date
			actionModel.setCreationDate(currentDateString);
		}
		actionModel.setUpdatedDate(currentDateString);
		
		// determine (and conditionally adjust) name or display name
		String displayName = AwsAction.DEFAULT_ACTION_SELECT_MAP.get(actionModel.getAction());
		// A null or unknown action finds no entry in the select map and falls back to "Unknown
		// Action", the name the task logs when it runs.
		if (StringUtils.isBlank(displayName)) {
			displayName = "Unknown Action";
		}		
		actionModel.setDisplayName(displayName);
	}

	/**
	 * The visible select wins; the hidden mirror is read only when the select key is absent, and
	 * null is returned when neither is submitted.
	 */
	private String extractResourceAction(ActionParametersMap params) {
		// determine action based on configured AUI select field name
		String resourceAction = null;
		if (params.containsKey("resourceAction")) {
			resourceAction = params.getString("resourceAction");
		} else if (params.containsKey("resourceActionHidden")) {
			// try hidden field as substituent
			resourceAction = params.getString("resourceActionHidden");
		}
		return resourceAction;
	}
	
	/**
	 * Only the model version and an empty template are set; the action and client configuration
	 * are left as the constructor leaves them, which the null checks elsewhere handle.
	 */
	private AwsActionModel initializeEmptyActionModel() {
		AwsActionModel actionModel = new AwsActionModel();
		actionModel.setModelVersion("1.0");
		// initialize model with blank string parameters template
		actionModel.setParametersTemplate("");
		
		return actionModel;
	}
	
	/**
	 * The version tag decides whenever it is non-blank: "1" is legacy and any other tag is not,
	 * even with an actionId present. Untagged configurations count as legacy exactly when a
	 * non-blank actionId exists.
	 */
	public static boolean usesLegacyActiveObjectStorage(Map<String, String> taskConfiguration) {
		String pluginConfigVersion = taskConfiguration.get("pluginConfigVersionOnSave");
		if (StringUtils.isNotBlank(pluginConfigVersion)) {
			// configuration version is set: legacy storage only for version 1
			return pluginConfigVersion.equals("1");
		} else {
			// older configuration might not be version tagged, assume legacy ActiveObject storage if version not set but ActionId present
			String actionId = taskConfiguration.get(ACTION_ID_KEY);
			return StringUtils.isNotBlank(actionId);
		}

	}
		
	/**
	 * A blank action id throws at once. Any lookup exception, including a missing repository, is
	 * logged and treated as not found, which throws an exception naming the id. Otherwise the
	 * DTO's config string is returned as the action model JSON.
	 */
	public static String loadActionModelFromLegacyActiveObjectStorage(Map<String, String> taskConfiguration, ActionRepository actionRepository) {
		// fallback: check for action id
		String actionId =  taskConfiguration.get(ACTION_ID_KEY);

		if (StringUtils.isNotBlank(actionId)) {
			// loading legacy fails if repository implementation is not present
			ActionDTO actionDTO = null;
			try {
				actionDTO = actionRepository.getById(actionId);
			} catch (Exception e) {
				log.error("Error loading ActionDTO: ", e);
			}
			if (null != actionDTO) {
				return actionDTO.getConfig();
			} else {
				String message = String.format("Failed to load ActionDTO by ID '%s'", actionId);
				throw new RuntimeException(message);
			}
		} else {
			throw new RuntimeException("Could not find action id in task configuration map");
		}
		
	}
	
}
