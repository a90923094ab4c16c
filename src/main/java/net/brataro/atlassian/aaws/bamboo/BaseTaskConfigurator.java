/*
 * Drives the Bamboo configuration form shared by AWS tasks, and subclasses supply the
 * task-specific field names and offered regions. populateContextForCreate and
 * populateContextForEdit first set defaults or load saved values, then hand over to
 * populateContextForEditAndCreate. That method adds the license messages, the region, connector,
 * credentials-source and scope options, and links built from the relative base URL. validate
 * checks the credentials source, region, variable scope and namespace, adding errors to the
 * collection rather than stopping at the first one. generateTaskConfigMap copies the base and task
 * fields into the saved config, then stamps the version entries.
 */
package net.brataro.atlassian.aaws.bamboo;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.configuration.ConfigurationMap;
import com.atlassian.bamboo.task.AbstractTaskConfigurator;
import com.atlassian.bamboo.task.TaskConfigurator;
import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.bamboo.utils.error.ErrorCollection;
import com.atlassian.bamboo.variable.VariableDefinitionContext;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;

import java.text.Collator;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.brataro.atlassian.aaws.dry.AawsPluginInfo;
import net.brataro.atlassian.dry.aui.AuiMessage;
import net.brataro.atlassian.dry.ifaws.AWSConnectorServiceAccessor;
import net.brataro.atlassian.dry.licensing.LicenseCheck;
import net.brataro.atlassian.dry.licensing.LicenseException;
import net.brataro.atlassian.ifaws.api.AWSConnectorDTO2;
import net.brataro.atlassian.ifaws.api.AWSConnectorScope;
import net.brataro.atlassian.ifaws.api.AWSConnectorService2;
import net.brataro.aws.dry.AWSServiceWrapper;
import net.brataro.aws.dry.action.AwsAction;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses must override getFieldCollection and getRegionMap, which otherwise throw
 * NotImplementedException. The four collaborators are injected through the setters below and must
 * be set before any populate, validate or generate call, since those calls use them without null
 * checks.
 */
public class BaseTaskConfigurator extends AbstractTaskConfigurator implements TaskConfigurator {	
	
	/**
	 * Context key holding the HTML of warning messages. createMessages fills it and addMessage
	 * appends to it.
	 */
	private static final String MESSAGES_KEY = "messages";
	
	private static final Logger log = LoggerFactory.getLogger(BaseTaskConfigurator.class);
	
	private AawsPluginInfo pluginInfo;
	private LicenseCheck licenseCheck;
	protected AWSConnectorServiceAccessor awsConnectorServiceAccessor;
	
	private ApplicationProperties applicationProperties;
	
	/**
	 * These keys are written into every saved config by addAndRemoveStandardEntries, which stores
	 * CURRENT_PLUGIN_CONFIG_VERSION as the config version.
	 */
	public static final String PLUGIN_VERSION_ON_SAVE = "pluginVersionOnSave"; 
	public static final String PLUGIN_CONFIG_VERSION_ON_SAVE = "pluginConfigVersionOnSave";
	public static final String CURRENT_PLUGIN_CONFIG_VERSION = "2";
	
	public static final String AWS_CONNECTOR_ID = "awsConnectorId";
	public static final String AWS_CONNECTOR_ID_VARIABLE = "awsConnectorIdVariable";
	public static final String AWS_CREDENTIALS_SOURCE = "awsCredentialsSource";
	public static final String AWS_CREDENTIALS_SOURCE_IFAWS_CONNECTOR = "IFAWS_CONNECTOR";
	public static final String AWS_CREDENTIALS_SOURCE_IAM_ROLE_AGENTS = "IAM_ROLE_AGENTS";
	public static final String AWS_IAM_ROLE_AGENTS_ROLE_ARN = "awsIamRoleAgentsArn";
	/**
	 * Connector dropdown key meaning the connector id comes from the AWS_CONNECTOR_ID_VARIABLE
	 * field. Validation then requires a ${...} expression in that field.
	 */
	public static final String AWS_CONNECTOR_VARIABLE_KEY = "AWS_CONNECTOR_VARIABLE_KEY";
	public static final String AWS_CREDENTIALS_SOURCE_DEFAULT = AWS_CREDENTIALS_SOURCE_IFAWS_CONNECTOR;
	public static final String AWS_CREDENTIALS_SOURCE_OPTIONS = "awsCredentialsSourceOptions";
	
	/**
	 * Flags telling the form which sections start collapsed. Create shows credentials expanded,
	 * while edit collapses them and expands variables only for non-default settings.
	 */
	public static final String IS_CREDENTIALS_SECTION_COLLAPSED_KEY = "IS_CREDENTIALS_SECTION_COLLAPSED";
	public static final String IS_VARIABLES_SECTION_COLLAPSED_KEY = "IS_VARIABLES_SECTION_COLLAPSED";
	
	public static final String MAX_ERROR_RETRY_VARIABLE = "custom.aws.maxErrorRetry";
	
	public static final String RESOURCE_REGIONS = "resourceRegions";
	public static final String RESOURCE_REGION = "resourceRegion";
	public static final String RESOURCE_REGION_VARIABLE_KEY = "resourceRegionVariable";
	/**
	 * Region dropdown value meaning the real region is stored under RESOURCE_REGION_VARIABLE_KEY.
	 * It is appended last to the region map and resolved by extractRegionFromConfigurationMap.
	 */
	public static final String RESOURCE_REGION_VARIABLE_PLACEHOLDER = "useResourceRegionVariable";
	
	public static final String RESOURCE_ACTIONS = "resourceActions";
	public static final String RESOURCE_ACTION = "resourceAction";
	public static final String RESOURCE_ACTION_LABEL = "resourceActionLabel";
	/**
	 * Fallback key read by validateRegionByAction when RESOURCE_ACTION is absent from the
	 * submitted parameters.
	 */
	public static final String RESOURCE_ACTION_HIDDEN = "resourceActionHidden";	
		
	public static final String VARIABLE_SCOPE = "variableScope";
	
	public void setPluginInfo(AawsPluginInfo pluginInfo){
		this.pluginInfo = pluginInfo;
	}

	public void setLicenseCheck(LicenseCheck licenseCheck) {
		this.licenseCheck = licenseCheck;
	}

	public void setAwsConnectorServiceAccessor(AWSConnectorServiceAccessor awsConnectorServiceAccessor) {
		this.awsConnectorServiceAccessor = awsConnectorServiceAccessor;
	}

	public void setApplicationProperties(ApplicationProperties applicationProperties){
		this.applicationProperties = applicationProperties;
	}			
	
	/**
	 * Used on create, as the fallback when edit finds no saved scope, and as the reference in
	 * isVariablesSectionCollapsed.
	 */
	public static final VariableScope VARIABLE_SCOPE_DEFAULT = VariableScope.LOCAL;
	
	public static final String VARIABLE_SCOPE_OPTIONS_KEY = "variableScopeOptions";
	/**
	 * Only LOCAL and RESULT are offered in the dropdown, although validateVariableScope accepts
	 * the name of any VariableScope constant.
	 */
	private static final List<String> VARIABLE_SCOPE_OPTIONS = List.of(VariableScope.LOCAL.name(), VariableScope.RESULT.name());
		
	public static final String VARIABLE_NAMESPACE = "variableNamespace";
	public static final String VARIABLE_NAMESPACE_DEFAULT = "custom.aws";
	
	// raw connectors are not supported
	private static final Set<String> UNSUPPORTED_IFAWS_CONNECTOR_TYPES = Set.of("RAW");
	private static final String UNSUPPORTED_IFAWS_CONNECTOR_INDICATOR = " [not supported in this app version]";
		
	/**
	 * Fields every task saves and reloads, combined with getFieldCollection. A field in neither
	 * set is neither written by generateTaskConfigMap nor loaded in edit mode.
	 */
	private static final Set<String> BASE_FIELD_COLLECTION = Set.of(
			AWS_CONNECTOR_ID,
			AWS_CONNECTOR_ID_VARIABLE,
			AWS_CREDENTIALS_SOURCE,
			AWS_IAM_ROLE_AGENTS_ROLE_ARN,
			RESOURCE_REGION,
			RESOURCE_REGION_VARIABLE_KEY,
			VARIABLE_SCOPE,
			VARIABLE_NAMESPACE
			);
	
	private static final String AWS_CONNECTOR_OPTIONS = "awsConnectorOptions";
	
	/**
	 * Appended to the relative base URL to link to the connector configuration page, in both the
	 * credentials-source description and the not-configured warning.
	 */
	private static final String IFAWS_CONNECTOR_CONFIG_PATH = "/plugins/servlet/identity-federation-for-aws/configuration/aws-connector";
			
	/**
	 * Matches a dollar sign, an opening brace, one or more non-whitespace characters and a closing
	 * brace. isVariable anchors it, so "${bamboo.region}" matches while "x${a}" and "${a b}" do
	 * not, and "${a}${b}" matches because braces count as non-whitespace.
	 */
	private static String VARIABLE_PATTERN = "\\$\\{\\S+?}";
	/**
	 * One or more letters, digits, underscores or dots; String.matches requires the whole string
	 * to fit. "custom.aws" passes, while "custom-aws" fails.
	 */
	private static final String VARIABLE_KEY_PATTERN = "[a-zA-Z0-9_\\.]+";
	
	/**
	 * Override this method in subclass to workaround SCANNER-13 issue
	 * @return The task specific field collection
	 * @throws NotImplementedException if unimplemented
	 */
	protected Set<String> getFieldCollection() {		
		throw new NotImplementedException("Method getFieldCollection needs to be overridden by subclass (not made abstract to workaround SCANNER-13 issue)");
	}
	
	/**
	 * Override this method in subclass to workaround SCANNER-13 issue
	 * @return The regions offered for this task
	 * @throws NotImplementedException if unimplemented
	 */
	protected Map<String, String> getRegionMap() {		
		throw new NotImplementedException("Method getFieldCollection needs to be overridden by subclass (not made abstract to workaround SCANNER-13 issue)");
	}

	/**
	 * Base fields followed by task fields as one list; a name present in both sets appears twice.
	 * It calls getFieldCollection, so it throws when that is not overridden.
	 */
	private Iterable<String> getCombinedFieldCollection(){
		return Stream.concat(BASE_FIELD_COLLECTION.stream(), getFieldCollection().stream()).toList();
	}

	@Override
	public void populateContextForCreate(@NotNull Map<String, Object> context) {
		// Super runs first and the shared population runs last, so the defaults set here are in
		// place before options and messages are added.
		super.populateContextForCreate(context);
		context.put("mode", "create");
		// The literal key equals AWS_CREDENTIALS_SOURCE, so new tasks start with the connector
		// source selected.
		context.put("awsCredentialsSource", AWS_CREDENTIALS_SOURCE_IFAWS_CONNECTOR);
		context.put(IS_CREDENTIALS_SECTION_COLLAPSED_KEY, false);
		// A new task uses the default scope and namespace, so the variables section starts
		// collapsed.
		context.put(IS_VARIABLES_SECTION_COLLAPSED_KEY, true);
		context.put(VARIABLE_SCOPE, VARIABLE_SCOPE_DEFAULT.name());
		context.put(VARIABLE_NAMESPACE, BaseTaskConfigurator.VARIABLE_NAMESPACE_DEFAULT);
		populateContextForEditAndCreate(context);
	}

	@Override
	public void populateContextForEdit(@NotNull Map<String, Object> context, @NotNull TaskDefinition taskDefinition)
	{
		super.populateContextForEdit(context, taskDefinition);
		context.put("mode", "edit");
		
		// load the saved configuration
		taskConfiguratorHelper.populateContextWithConfiguration(context, taskDefinition, getCombinedFieldCollection());
		
		context.put(IS_CREDENTIALS_SECTION_COLLAPSED_KEY, true);
		// This runs before the fallbacks are filled in, so an absent scope or namespace key counts
		// as the default.
		context.put(IS_VARIABLES_SECTION_COLLAPSED_KEY, isVariablesSectionCollapsed(context));
		
		// fall back to defaults where nothing was saved
		if(!context.containsKey(VARIABLE_SCOPE) || null == context.get(VARIABLE_SCOPE)) {
			context.put(VARIABLE_SCOPE, VARIABLE_SCOPE_DEFAULT.name());
		}
		
		if(!context.containsKey(VARIABLE_NAMESPACE) || null == context.get(VARIABLE_NAMESPACE)) {
			context.put(VARIABLE_NAMESPACE, BaseTaskConfigurator.VARIABLE_NAMESPACE_DEFAULT);
		}
						
		populateContextForEditAndCreate(context);
	}
		
	/**
	 * Returns true only when neither value differs from its default. For example, scope RESULT
	 * with namespace custom.aws makes isNonDefaultScope true, so the result is false and the
	 * section is expanded; LOCAL with custom.aws gives true, so it stays collapsed.
	 */
	private boolean isVariablesSectionCollapsed(Map<String, Object> context) {
		// expand variables if custom scope or namespace					
		boolean isNonDefaultScope = context.containsKey(VARIABLE_SCOPE) && !VARIABLE_SCOPE_DEFAULT.name().equals(context.get(VARIABLE_SCOPE));					
		boolean isNonDefaultNamespace = context.containsKey(VARIABLE_NAMESPACE) && !VARIABLE_NAMESPACE_DEFAULT.equals(context.get(VARIABLE_NAMESPACE));
		return (!isNonDefaultScope && !isNonDefaultNamespace);
	}
						
	protected void populateContextForEditAndCreate(Map<String, Object> context) {									
		
		// MESSAGES_KEY is overwritten here with the license messages, so anything addMessage put
		// there earlier is replaced.
		context.put(MESSAGES_KEY, createMessages().toString());
		
		context.put(RESOURCE_REGIONS, getRegionMapWithVariablePlaceholder());
						
		// The relative URL carries no host, so the links built from it point at whatever host
		// serves the page.
		String baseUrl = applicationProperties.getBaseUrl(UrlMode.RELATIVE);
		String connectorConfigUrl = baseUrl + IFAWS_CONNECTOR_CONFIG_PATH;
				
		// The i18n text contains a {0} placeholder, which MessageFormat fills with the connector
		// configuration URL.
		String pseudoDescription = MessageFormat.format(getI18nBean().getText("net.brataro.atlassian.aaws.task.awsCredentialsSourceDescriptionKludge"), connectorConfigUrl);
		context.put("awsCredentialsSourceDescriptionKludge", pseudoDescription);
		
		// hasIfawsConnectors rebuilds the connector map on every call, querying the connector
		// service each time.
		context.put("showIfawsNotConfiguredMessage", !hasIfawsConnectors());
		if(!hasIfawsConnectors()) {
			String messageParagraph = MessageFormat.format(getI18nBean().getText("You need to <a href=\"{0}\" target=\"_blank\" >configure at least one AWS Connector</a> first."), connectorConfigUrl);
			context.put("ifawsNotConfiguredMessageWarn", new AuiMessage(AuiMessage.Type.WARNING).addMessageParagraphHtml(messageParagraph).asHtml());
		}
		
		String pathToStaticResources = baseUrl + "/download/resources/net.brataro.atlassian.bamboo.automation-with-aws-bamboo/aaws-resources";			
		context.put("pathToStaticResources", pathToStaticResources);
		
		// The dropdown maps are LinkedHashMaps, so the form receives them in the order they were
		// built.
		context.put(AWS_CONNECTOR_OPTIONS, getAWSConnectorMap());
		context.put(AWS_CREDENTIALS_SOURCE_OPTIONS, getCredentialsSourcesMap());
		context.put(VARIABLE_SCOPE_OPTIONS_KEY, VARIABLE_SCOPE_OPTIONS);
		
		context.put("issueCollectorTriggerText", getI18nBean().getText("ifaws.issueCollector.trigger.text"));
		context.put("issueCollectorTriggerTitle", getI18nBean().getText("ifaws.issueCollector.trigger.title"));
	} // end populateContextForEditAndCreate

	@Override
	public void validate(
			@NotNull ActionParametersMap params,
			@NotNull ErrorCollection errorCollection)
	{
		// Checks run in a fixed order without early return, so one submission can collect
		// credentials, region, scope and namespace errors together.
		super.validate(params, errorCollection);
		
		// A missing parameter defaults to the connector source, while any unrecognised value falls
		// into the error branch below.
		String awsCredentialsSource = params.getString(AWS_CREDENTIALS_SOURCE, AWS_CREDENTIALS_SOURCE_DEFAULT);
		
		if(awsCredentialsSource.equals(AWS_CREDENTIALS_SOURCE_IFAWS_CONNECTOR)) {
			validateAWSCredentialsSourceIfaws(params, errorCollection);
		} else if(awsCredentialsSource.equals(AWS_CREDENTIALS_SOURCE_IAM_ROLE_AGENTS)) {
			validateIamRoleAgentsRoleArn(params, errorCollection);
		} else {
			errorCollection.addError(AWS_CREDENTIALS_SOURCE, getI18nBean().getText("net.brataro.atlassian.aaws.task.awsCredentialsSource.error"));
		}
		
		validateRegion(params, errorCollection);
		
		validateVariableScope(params, errorCollection);
		
		validateVariableNamespace(params, errorCollection);		
	}
	
	private void validateAWSCredentialsSourceIfaws(ActionParametersMap params, ErrorCollection errorCollection) {
		// "-1" is the "nothing selected" sentinel, the same key the connector dropdown uses for
		// its prompt entry; a missing parameter is treated as not selected.
		String awsConnectorId = params.getString(AWS_CONNECTOR_ID, "-1");
		if (awsConnectorId.equals("-1")) {
			errorCollection.addError(AWS_CONNECTOR_ID, getI18nBean().getText("net.brataro.atlassian.aaws.task.awsConnector.errorMissing"));
			return;
		} else if (awsConnectorId.equals(AWS_CONNECTOR_VARIABLE_KEY)) {
			validateAWSCredentialsSourceIfawsVariable(params, errorCollection);
			return;
		}
		
		// The connector service is queried only for concrete ids, after the sentinel and variable
		// cases have returned.
		AWSConnectorService2 awsConnectorService2 = awsConnectorServiceAccessor.getAWSConnectorService();
		AWSConnectorDTO2 selectedConnector = awsConnectorService2.getConnector(awsConnectorId);
		
		// An id the service does not know returns null and is reported as unknown. A known
		// connector of a type in UNSUPPORTED_IFAWS_CONNECTOR_TYPES is rejected as unsupported.
		if (null == selectedConnector) {				
			errorCollection.addError(AWS_CONNECTOR_ID, getI18nBean().getText("net.brataro.atlassian.aaws.task.awsConnector.errorUnknown"));
		} else if(UNSUPPORTED_IFAWS_CONNECTOR_TYPES.contains(selectedConnector.getType())) {
			errorCollection.addError(AWS_CONNECTOR_ID, getI18nBean().getText("net.brataro.atlassian.aaws.task.awsConnector.errorUnsupported"));
		}
	}
	
	private void validateAWSCredentialsSourceIfawsVariable(ActionParametersMap params, ErrorCollection errorCollection) {
		String awsConnectorIdVariable = params.getString(AWS_CONNECTOR_ID_VARIABLE);
		
		// With the variable option chosen, the field must hold a ${...} expression.
		// "${bamboo.connector}" passes, while a plain id such as "abc" fails.
		if(StringUtils.isBlank(awsConnectorIdVariable) || !isVariable(awsConnectorIdVariable)) {
			errorCollection.addError(AWS_CONNECTOR_ID_VARIABLE, getI18nBean().getText("net.brataro.atlassian.aaws.task.awsConnectorVariable.error"));
		}
	}
	
	private void validateIamRoleAgentsRoleArn(ActionParametersMap params, ErrorCollection errorCollection) {
		String iamRoleAgentsRoleArn = params.getString(AWS_IAM_ROLE_AGENTS_ROLE_ARN);
		
		// The ARN is optional, so a blank value produces no error.
		if (StringUtils.isBlank(iamRoleAgentsRoleArn)) {
			return;
		}
		
		// Either form is accepted: "${bamboo.roleArn}" passes as a variable and
		// "arn:aws:iam::1:role/x" passes the prefix check, while "role/x" fails both.
		if(!isVariable(iamRoleAgentsRoleArn) && !isValidRoleArn(iamRoleAgentsRoleArn)) {
			errorCollection.addError(AWS_IAM_ROLE_AGENTS_ROLE_ARN, getI18nBean().getText("net.brataro.atlassian.aaws.task.awsIamRoleAgentsRoleArn.error"));
		}
	}
	
	private boolean isValidRoleArn(String iamRoleAgentsRoleArn) {
		// Only the "arn:" prefix is checked, not the rest of the ARN structure.
		return StringUtils.isNotBlank(iamRoleAgentsRoleArn) && iamRoleAgentsRoleArn.startsWith("arn:");
	}
	
	/**
	 * Add some extra entries to Resource Regions
	 * @return (LinkedHashMap) The combined map
	 */
	private Map<String, String> getRegionMapWithVariablePlaceholder() {
		
		// A LinkedHashMap keeps the subclass's region order and places the variable placeholder
		// entry last.
		LinkedHashMap<String, String> regionMap = new LinkedHashMap<String,String>();
		
		regionMap.putAll( getRegionMap() );			
		regionMap.put( BaseTaskConfigurator.RESOURCE_REGION_VARIABLE_PLACEHOLDER, getI18nBean().getText("net.brataro.atlassian.aaws.task.resourceRegion.variablePlaceholder.value"));
		
		return regionMap;
	}
	
	/**
	 * Sometimes the resourceRegion is not the region, but use the value of another variable
	 * @param configurationMap
	 * @return (String) The region string, which may be stored in a different variable
	 */
	public static String extractRegionFromConfigurationMap( ConfigurationMap configurationMap ) {
		
		// first assume the region is in the expected field
		String region = configurationMap.get( RESOURCE_REGION );
		
		// When the placeholder is stored, the value of the variable field is returned instead. The
		// result is null if RESOURCE_REGION was never stored.
		if( null != region && region.equals( RESOURCE_REGION_VARIABLE_PLACEHOLDER ) ) {
			// if it's the variable, get the contents
			region = configurationMap.get( RESOURCE_REGION_VARIABLE_KEY );
		}
		
		return region;
	}	
	
	/**
	 * Validates the selected region, or the region variable if the variable placeholder is selected.
	 * @param params
	 * @param errorCollection
	 */
	protected void validateRegion(@NotNull ActionParametersMap params, @NotNull ErrorCollection errorCollection) {
						
		String region = params.getString(RESOURCE_REGION);
		// Three cases: the placeholder needs a variable expression, a blank value or the "-1"
		// prompt is a missing region, and any other value is checked against the selected action's
		// service.
		if( null != region && region.equals(RESOURCE_REGION_VARIABLE_PLACEHOLDER)) {
			
			String regionVariable = params.getString(RESOURCE_REGION_VARIABLE_KEY);
			
			// isVariable returns false for null or blank, so an empty variable field is reported
			// as well.
			if(!isVariable(regionVariable)) {									
				errorCollection.addError(RESOURCE_REGION_VARIABLE_KEY, getI18nBean().getText("net.brataro.atlassian.aaws.task.resourceRegionVariable.error"));
			}
					
		} else if(StringUtils.isBlank(region) || "-1".equals(region)) {

			errorCollection.addError(RESOURCE_REGION, getI18nBean().getText("net.brataro.atlassian.aaws.task.resourceRegion.error"));
			
		} else {
			
			validateRegionByAction(params, errorCollection);
		}				
	}
	
	/**
	 * Checks that the selected region is available for the service of the selected action.
	 * Nothing is validated if region or action are missing, or the region comes from a variable.
	 * @param params
	 * @param errorCollection
	 */
	protected void validateRegionByAction(@NotNull ActionParametersMap params, @NotNull ErrorCollection errorCollection) {
		String region = params.getString(RESOURCE_REGION);
		
		String actionKey = null;
		// RESOURCE_ACTION wins over RESOURCE_ACTION_HIDDEN. If neither key is present, actionKey
		// stays null and nothing is validated.
		if(params.containsKey(RESOURCE_ACTION)) {
			actionKey = params.getString(RESOURCE_ACTION);
		} else if(params.containsKey(RESOURCE_ACTION_HIDDEN)) {
			actionKey = params.getString(RESOURCE_ACTION_HIDDEN);
		}
		
		if(!StringUtils.isBlank(region) && !StringUtils.isBlank(actionKey)) {
			// With the placeholder, the real region is only known from the variable, so it cannot
			// be matched against a service here.
			if(region.equals(RESOURCE_REGION_VARIABLE_PLACEHOLDER)) {
				return;
			}
			
			// The service is derived from the action key. On a mismatch, the region and the
			// action's display name fill the message arguments in that order.
			String serviceKey = AwsAction.getServiceKeyFromActionKey(actionKey);
			if(!AWSServiceWrapper.isValidRegionForService(region, serviceKey)) {
				String actionDisplayName = AwsAction.getDisplayNameForActionKey(actionKey);
				String[] args = {region, actionDisplayName};
				String errorMessage = getI18nBean().getText("net.brataro.atlassian.aaws.task.resourceRegion.errorRegionServiceMismatch", args);
				errorCollection.addError(RESOURCE_REGION, errorMessage);
			}
		}
	}
	
	public static boolean isVariable(String candidate){
		// The pattern is anchored so the whole string must be one ${...} expression. Blank or null
		// candidates return false before any regex match.
		String pattern = "^"+VARIABLE_PATTERN+"$";
		return StringUtils.isNotBlank(candidate) && candidate.matches(pattern);
	}	
	
	
	@Override
	@NotNull
	public Map<String,String> generateTaskConfigMap(@NotNull final ActionParametersMap params, @Nullable final TaskDefinition previousTaskDefinition)
	{
		// Super runs first, then the combined fields are copied from the parameters, then the
		// standard entries. Running addAndRemoveStandardEntries last lets its version stamps and
		// connector reset override submitted values.
		Map<String,String> config = super.generateTaskConfigMap(params, previousTaskDefinition);
		
		taskConfiguratorHelper.populateTaskConfigMapWithActionParameters(config, params, getCombinedFieldCollection());

		addAndRemoveStandardEntries(config);
				
		return config;
	}
	
	@NotNull
	public Map<String, String> generateTaskConfigMapWithoutActionParameters (@NotNull final ActionParametersMap params, @Nullable final TaskDefinition previousTaskDefinition){
		// No task fields are copied from the parameters here. The connector reset therefore
		// applies only if super's map already holds the credentials source.
		Map<String, String> config = super.generateTaskConfigMap(params, previousTaskDefinition);
		
		addAndRemoveStandardEntries(config);
		
		return config;
	}
	
	private void addAndRemoveStandardEntries(Map<String,String> config) {
		
		config.put(PLUGIN_VERSION_ON_SAVE, pluginInfo.getPluginVersion() );
		config.put(PLUGIN_CONFIG_VERSION_ON_SAVE, CURRENT_PLUGIN_CONFIG_VERSION);
				
		String awsCredentialsSource = config.get(AWS_CREDENTIALS_SOURCE);
		// With agent IAM role credentials, the connector id is set to the "-1" sentinel so no
		// connector id stays stored alongside the role.
		if(AWS_CREDENTIALS_SOURCE_IAM_ROLE_AGENTS.equals(awsCredentialsSource)) {
			config.put(AWS_CONNECTOR_ID, "-1");
		}		
	}

	/**
	 * Order of entries: the "-1" prompt, supported connectors sorted by name, unsupported ones in
	 * the same order with the indicator suffix, then the variable option. For example, connectors
	 * B and A, with A of type RAW, give -1, B, A with the suffix, then AWS_CONNECTOR_VARIABLE_KEY.
	 * If the accessor returns no service, the map is empty.
	 */
	private Map<String, String> getAWSConnectorMap() {
			
		// connector id -> display name, sorted by connector name
		Map<String, String> awsConnectorMap = new LinkedHashMap<String, String>();
			
		AWSConnectorService2 awsConnectorService2 = awsConnectorServiceAccessor.getAWSConnectorService();
		
		if( null != awsConnectorService2 ) {
						
			try {							
				List<AWSConnectorDTO2> connectors = awsConnectorService2.getConnectors(AWSConnectorScope.SYSTEM);
				Collections.sort(connectors, new AWSConnectorDTO2Comparator());
				
				awsConnectorMap.put(String.valueOf(-1), getI18nBean().getText("net.brataro.atlassian.aaws.task.awsConnector.selectRequest"));
				
				// unsupported types are listed last, marked as unsupported
				Map<String,String> unsupportedConnectors = new LinkedHashMap<>();
				
				for(AWSConnectorDTO2 awsConnectorEntity: connectors) {
					if(UNSUPPORTED_IFAWS_CONNECTOR_TYPES.contains(awsConnectorEntity.getType())) {
						unsupportedConnectors.put(awsConnectorEntity.getId(), awsConnectorEntity.getName()+UNSUPPORTED_IFAWS_CONNECTOR_INDICATOR);
					} else {
						awsConnectorMap.put(awsConnectorEntity.getId(), awsConnectorEntity.getName());
					}
				}
				
				awsConnectorMap.putAll(unsupportedConnectors);
				
				String variablePlaceholder = getI18nBean().getText("net.brataro.atlassian.aaws.task.awsCredentialsSourceOptionIfawsConnectorVariable");
				awsConnectorMap.put(AWS_CONNECTOR_VARIABLE_KEY, variablePlaceholder);
			} catch(RuntimeException le) {
				// connector service not usable
				awsConnectorMap.put(String.valueOf(-1), getI18nBean().getText("net.brataro.atlassian.aaws.errorIfawsNotAvailable"));
			}			
		}
				
		return awsConnectorMap;
	} // end getAWSConnectorMap
	

	/**
	 * Returns an empty builder when the license is valid, and appends a warning when
	 * ensureValidLicense throws. Subclasses can append further HTML to the returned builder.
	 */
	protected StringBuilder createMessages() {
			
		StringBuilder messages = new StringBuilder();
				
		try {
			licenseCheck.ensureValidLicense();
		} catch (LicenseException le) {			
			AuiMessage message = licenseCheck.createAUIErrorMessage(le, AuiMessage.Type.WARNING, false);
			messages.append(message.asHtml());
		}
		
		return messages;
	}
	
	/**
	 * The existing value is read as a String. Call this after populateContextForEditAndCreate,
	 * which overwrites MESSAGES_KEY.
	 */
	protected void addMessage(Map<String, Object> context, AuiMessage auiMessage) {
		
		String existingMessages = (String)context.getOrDefault(MESSAGES_KEY, "");
		StringBuilder messages = new StringBuilder(existingMessages);
	
		messages.append(auiMessage.asHtml());
		context.put(MESSAGES_KEY, messages);	
	}

	/**
	 * Two options in fixed order, with the connector source first to match the create default.
	 */
	private Map<String, String> getCredentialsSourcesMap() {
		Map<String, String> sourcesMap = new LinkedHashMap<>();
		
		sourcesMap.put(AWS_CREDENTIALS_SOURCE_IFAWS_CONNECTOR, getI18nBean().getText("net.brataro.atlassian.aaws.task.awsCredentialsSourceOptionIfawsConnector"));
		sourcesMap.put(AWS_CREDENTIALS_SOURCE_IAM_ROLE_AGENTS, getI18nBean().getText("net.brataro.atlassian.aaws.task.awsCredentialsSourceOptionIamRoleAgents"));						
		
		return sourcesMap;
	}
	
	/**
	 * If listing the connectors throws, the map holds only the "-1" error entry, so its size is 1
	 * and this also returns false.
	 */
	private boolean hasIfawsConnectors() {
		// The map always holds the "-1" prompt entry and the variable option when the service
		// lists connectors, so more than two entries means at least one connector was added. If
		// the service accessor returns null the map is empty and this is false.
		return getAWSConnectorMap().size() > 2;
	}
	
	/**
	 * Sorts AWS Connectors by name
	 */
	private class AWSConnectorDTO2Comparator implements Comparator<AWSConnectorDTO2> {

		@Override
		public int compare(AWSConnectorDTO2 c1, AWSConnectorDTO2 c2) {			
			// A Collator for the default locale gives locale-aware order. For example, "apple"
			// sorts before "Banana", whereas String.compareTo would put the uppercase name first.
			return Collator.getInstance().compare(c1.getName(), c2.getName());
		}	
	}
	
	
	/**
	 * Method for getting an int value, with default value if the key is missing or not a number
	 * @param variablesMap
	 * @param key
	 * @param defaultValue
	 * @return
	 * @throws NumberFormatException
	 */
	public static int getAsInt(final Map<String, VariableDefinitionContext> variablesMap, final String key, final int defaultValue) throws NumberFormatException
	{        
        // "3" yields 3, while a missing key, "abc" or a null value yields defaultValue, because
        // Integer.parseInt throws NumberFormatException for each of these and the exception is
        // caught here.
        int result = defaultValue;
        if(variablesMap.containsKey(key)) {
        	try {
        		String value = variablesMap.get(key).getValue();
        		result = Integer.parseInt(value);
        	} catch (NumberFormatException e) {
        		// pass, just use default
        	}
        }
        
        return result;
    }
	    
    private void validateVariableScope(@NotNull ActionParametersMap params, @NotNull ErrorCollection errorCollection) {
    	
		// A blank scope is allowed. Otherwise valueOf needs the exact, case-sensitive constant
		// name: "RESULT" passes and "result" fails.
		String variableScopeString = params.getString(VARIABLE_SCOPE);
    	
    	if(StringUtils.isBlank(variableScopeString)) {
			// optional entry
		} else {
			try {
				VariableScope.valueOf(variableScopeString);
			} catch (Exception e) {				
				errorCollection.addError(VARIABLE_SCOPE, getI18nBean().getText("net.brataro.atlassian.aaws.task.variables.scope.error"));
			}
		}
    }
    
    private void validateVariableNamespace(@NotNull ActionParametersMap params, @NotNull ErrorCollection errorCollection) {
    
    	// A blank namespace is allowed. Any other value must match VARIABLE_KEY_PATTERN
    	// completely.
    	final String variableNamespace = params.getString(BaseTaskConfigurator.VARIABLE_NAMESPACE);
    	
    	if(StringUtils.isBlank(variableNamespace)) {
			// optional entry
    	} else {    		
    		if(!isValidVariableNamespace(variableNamespace)) {    			
    			errorCollection.addError(VARIABLE_NAMESPACE, getI18nBean().getText("net.brataro.atlassian.aaws.task.variables.namespace.error"));
    		}
    	}
    }
    
    public static boolean isValidVariableNamespace(String candidate) {
    	// Null returns false. "custom.aws" matches, while an empty string fails because the
    	// pattern requires at least one character.
    	return null != candidate && candidate.matches(VARIABLE_KEY_PATTERN);
    }
}
