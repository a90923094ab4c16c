/*
 * Runs a configured AWS action as a Bamboo notification transport. sendNotification checks the
 * license, the action model, its JSON form and its connector id in turn, and stops at the first
 * failure. It then builds a credentials provider for the connector and fills a variable context
 * with JSON-path proxies of the notification, event, deployment result, plan and results summary.
 * Finally it creates and runs an action runner under the AWS service wrapper's class loader.
 * Exceptions are logged and passed to AwsNotificationErrorHandler rather than thrown to the
 * caller.
 */
package net.brataro.atlassian.aaws.bamboo;

import com.atlassian.bamboo.deployments.results.DeploymentResult;
import com.atlassian.bamboo.notification.Notification;
import com.atlassian.bamboo.notification.NotificationTransport;
import com.atlassian.bamboo.plan.cache.ImmutablePlan;
import com.atlassian.bamboo.resultsummary.ResultsSummary;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.xml.bind.JAXBException;

import net.brataro.atlassian.aaws.dry.JsonPathEvaluator;
import net.brataro.atlassian.aaws.dry.JsonPathEvaluatorProxy;
import net.brataro.atlassian.aaws.event.SurrogateEvent;
import net.brataro.atlassian.dry.ifaws.AWSConnectorServiceAccessor;
import net.brataro.atlassian.dry.ifaws.IdentityFederationAWSCredentialsProvider;
import net.brataro.atlassian.dry.ifaws.IdentityFederationAWSUtils;
import net.brataro.atlassian.dry.licensing.LicenseCheck;
import net.brataro.atlassian.dry.licensing.LicenseException;
import net.brataro.atlassian.dry.util.ContextClassLoaderSwitchingUtil;
import net.brataro.atlassian.ifaws.api.AWSConnectorScope;
import net.brataro.atlassian.ifaws.api.AWSConnectorService2;
import net.brataro.aws.dry.AWSServiceWrapper;
import net.brataro.aws.dry.action.AbstractAwsActionRunner;
import net.brataro.aws.dry.action.AwsActionModel;
import net.brataro.aws.dry.action.AwsActionRunner;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;

/**
 * This class acts as the backend driving the Bamboo
 * notification with an 'AWS Action' transport.
 */
public class AwsActionNotificationTransport implements NotificationTransport
{
	private static final Logger log = LoggerFactory.getLogger(AwsActionNotificationTransport.class);
	/**
	 * Prefix put in front of every error message this class records, e.g. "Failed to send
	 * notification: Missing action model".
	 */
	private static final String SEND_NOTIFICATION_ERROR_MESSAGE_BASE = "Failed to send notification: ";
	private final AwsActionModel awsActionModel;
	private JsonShapeCreatorBamboo jsonShapeCreatorBamboo;
	/**
	 * This and the next two fields may be null; the matching context entry is then left out and
	 * only a debug line is logged.
	 */
	private final DeploymentResult deploymentResult;
	private final ImmutablePlan plan;
	private final ResultsSummary resultsSummary;
	private final IdentityFederationAWSUtils identityFederationAWSUtils;
	private final LicenseCheck licenseCheck;
	private final AwsNotificationErrorHandler awsNotificationErrorHandler;
	private final TransactionTemplate transactionTemplate;

	/**
	 * Default constructor.
	 * @param awsActionModel the model to run
	 * @param jsonShapeCreatorBamboo used to generate the 
	 * JSON representation of the item that drives the notification
	 * @param deploymentResult if driven by a deployment this is the driver
	 * - can be null
	 * @param plan if driven by a plan this is the driver - can be null 
	 * @param resultsSummary if driven by a plan this is the driver - can be null
	 * @param identityFederationAWSUtils used to access AWS
	 * @param licenseCheck can we run?
	 * @param awsNotificationErrorHandler records errors
	 * @param transactionTemplate used to create a transaction
	 */
	public AwsActionNotificationTransport(
	AwsActionModel awsActionModel, 
	JsonShapeCreatorBamboo jsonShapeCreatorBamboo,
	DeploymentResult deploymentResult,
	ImmutablePlan plan,
	ResultsSummary resultsSummary,
	IdentityFederationAWSUtils identityFederationAWSUtils,
	LicenseCheck licenseCheck,
	AwsNotificationErrorHandler awsNotificationErrorHandler,
	TransactionTemplate transactionTemplate) 
	{
		// References are stored as given, with no null checks here; a null deploymentResult, plan
		// or resultsSummary is handled later, but a null in any other argument fails at first use.
		this.awsActionModel = awsActionModel;
		this.jsonShapeCreatorBamboo = jsonShapeCreatorBamboo;
		this.deploymentResult = deploymentResult;
		this.plan = plan;
		this.resultsSummary = resultsSummary;
		this.identityFederationAWSUtils = identityFederationAWSUtils;
		this.licenseCheck = licenseCheck;
		this.awsNotificationErrorHandler = awsNotificationErrorHandler;
		this.transactionTemplate = transactionTemplate;
    }

	@Override
	public void sendNotification(@NotNull Notification notification)
	{
		try
		{
			log.debug("Attempt to send notification: " + notification.getDescription());
			
			// check license
			try {
				// A license failure ends the send before any AWS work; the text comes from
				// licenseCheck and is recorded without a throwable.
				licenseCheck.ensureValidLicense();
			} catch (LicenseException le) {
				String licenseError = licenseCheck.createTextErrorMessage(le, true);
				createSystemError(SEND_NOTIFICATION_ERROR_MESSAGE_BASE + licenseError);
				// stop here, this is not a technical error but license related
				return;
			}
			
			// get model, verify it is present
			if (null == awsActionModel) {
				String errorMessage = SEND_NOTIFICATION_ERROR_MESSAGE_BASE + "Missing action model";
				createSystemError(errorMessage);
				return;
			}
			
			// get the Json/string representation of the model
			String actionModelJsonNonFinal = null;
			// A conversion failure is recorded here and ends the send.
			try {
				// A conversion failure is recorded together with its exception.
				actionModelJsonNonFinal = awsActionModel.toJsonString();
			} catch (Exception e) {
				String errorMessage = SEND_NOTIFICATION_ERROR_MESSAGE_BASE + "Failed to convert AwsActionModel to JSON representation";
				createSystemError(errorMessage, e);
				return;
			}
			// The variable is assigned twice above, so it is not effectively final; this copy lets
			// the anonymous Callable below capture it.
			final String actionModelJson = actionModelJsonNonFinal;
			
			// get the connector id from the config
			if (null == awsActionModel.getClientConfiguration() || StringUtils.isBlank(awsActionModel.getClientConfiguration().getConnectorId())) {
				String errorMessage = SEND_NOTIFICATION_ERROR_MESSAGE_BASE + "No connector id defined in config data";
				createSystemError(errorMessage);
				return;
			}
			String awsConnectorId = awsActionModel.getClientConfiguration().getConnectorId();
			
			log.trace("AutomateWithAWSThenAction#invoke called with args content:");
			log.trace("action: " + awsActionModel.getAction());
			log.trace("awsConnectorId: " + awsActionModel.getClientConfiguration().getConnectorId());
			
			// get credentialsProvider
			final AwsCredentialsProvider awsCredentialsProvider = createCredentialsProvider(awsConnectorId);
			
			// populate variable context
			final Map<String, Object> variableContext = new HashMap<>();
			
			// create notification proxy
			tryAddNotificationProxyToContext(variableContext, notification);
			
			// create event proxy
			tryAddEventProxyToContext(variableContext, notification);
			
			// create deployment result proxy
			tryAddDeploymentResultProxyToContext(variableContext, notification);
			
			// create plan proxy
			tryAddPlanProxyToContext(variableContext, notification);

			// create results summary proxy
			tryAddResultsSummaryProxyToContext(variableContext, notification);
			
			// get aaws classloader
			ClassLoader aawsClassloader = AWSServiceWrapper.class.getClassLoader();
			log.debug("Aaws classloader: " + aawsClassloader.toString());

			// run in context to invoke aaws action
			String result = ContextClassLoaderSwitchingUtil.runInContext(aawsClassloader, new Callable<String>() {
				@Override
				public String call() throws Exception
				{
					// The factory chooses the runner type from the model JSON; the type is logged
					// on the next line.
					AwsActionRunner actionRunner = AbstractAwsActionRunner.createAwsActionRunner(actionModelJson, variableContext, awsCredentialsProvider);
					log.debug("Created AwsActionRunner of type: " + actionRunner.getClass());
					
					// ask the action runner to run
					log.debug("Invoking AwsActionRunner");
					// Any exception from run() leaves the Callable and is handled by the outer
					// catch.
					String localResult = actionRunner.run();
					
					return localResult;
				}
			});
			
			// The runner's result is only logged; it is neither returned nor recorded.
			log.debug("Invocation returned result: " + result);
		} catch (Exception e)
		{
			// Catch-all for everything not handled above, including failures from the credentials
			// provider and the runner. If getMessage() returns null, the recorded text ends in
			// "null".
			String errorMessage = SEND_NOTIFICATION_ERROR_MESSAGE_BASE + e.getMessage();
			createSystemError(errorMessage, e);
		}
	}

	/**
	 * A null notification is only logged at debug level. A JSON-shape or proxy failure is
	 * recorded, and the "notification" key is then absent.
	 */
	private void tryAddNotificationProxyToContext(Map<String, Object> contextObjects, Notification notification) throws JAXBException, JsonProcessingException
	{
		if (null != notification) {
			try
			{
				String jsonShapeNotification = jsonShapeCreatorBamboo.createJsonShapeNotification(notification);
				JsonPathEvaluator notificationProxy = JsonPathEvaluatorProxy.createJsonPathEvaluatorProxyForMap(jsonShapeNotification);
				contextObjects.put("notification", notificationProxy);
			} catch (Exception e)
			{
				String errorMessage = SEND_NOTIFICATION_ERROR_MESSAGE_BASE + e.getMessage();
				createSystemError(errorMessage, e);
			}
		} else {			
			log.debug("Could not determine notification!");
		}
	}
	
	/**
	 * No null check on notification here. When getPojoEvent returns null, a SurrogateEvent stands
	 * in, so the "event" key is still added if its shape conversion succeeds.
	 */
	private void tryAddEventProxyToContext(Map<String, Object> contextObjects, Notification notification) throws JAXBException, JsonProcessingException
	{
		Object pojoEvent = notification.getPojoEvent();
		if (null == pojoEvent) {
			log.debug("Could not determine event, creating surrogate ...!");
			pojoEvent = new SurrogateEvent();
		}
		try
		{
			String jsonShapeEvent = jsonShapeCreatorBamboo.createJsonShapeEvent(pojoEvent);
			JsonPathEvaluator eventProxy = JsonPathEvaluatorProxy.createJsonPathEvaluatorProxyForMap(jsonShapeEvent);
			contextObjects.put("event", eventProxy);
		} catch (Exception e)
		{
			String errorMessage = SEND_NOTIFICATION_ERROR_MESSAGE_BASE + e.getMessage();
			createSystemError(errorMessage, e);
		}
	}
	
	/**
	 * Uses the field, not the notification argument. A null deploymentResult adds no key;
	 * conversion errors are recorded and skipped.
	 */
	private void tryAddDeploymentResultProxyToContext(Map<String, Object> contextObjects, Notification notification) throws JAXBException, JsonProcessingException
	{
		if (null != deploymentResult) {
			try
			{
				String jsonShapeDeploymentResult = jsonShapeCreatorBamboo.createJsonShapeDeploymentResult(deploymentResult);
				JsonPathEvaluator deploymentResultProxy = JsonPathEvaluatorProxy.createJsonPathEvaluatorProxyForMap(jsonShapeDeploymentResult);
				contextObjects.put("deploymentResult", deploymentResultProxy);
			} catch (Exception e)
			{
				String errorMessage = SEND_NOTIFICATION_ERROR_MESSAGE_BASE + e.getMessage();
				createSystemError(errorMessage, e);
			}
		} else {			
			log.debug("Could not add deploymentResult to context, deploymentResult is null!");
		}
	}
	
	/**
	 * Uses the plan field; the notification argument is not read. A null plan adds no key, and
	 * errors are recorded without stopping the send.
	 */
	private void tryAddPlanProxyToContext(Map<String, Object> contextObjects, Notification notification) throws JAXBException, JsonProcessingException
	{
		if (null != plan) {
			try
			{
				String jsonShapePlan = jsonShapeCreatorBamboo.createJsonShapePlan(plan);
				JsonPathEvaluator planProxy = JsonPathEvaluatorProxy.createJsonPathEvaluatorProxyForMap(jsonShapePlan);
				contextObjects.put("plan", planProxy);
			} catch (Exception e)
			{
				String errorMessage = SEND_NOTIFICATION_ERROR_MESSAGE_BASE + e.getMessage();
				createSystemError(errorMessage, e);
			}
		} else {
			log.debug("Could not add plan to context, plan is null!");
		}
	}
	
	/**
	 * Same pattern for the results summary field: a null value adds no key, and a failed
	 * conversion is recorded and the key left out.
	 */
	private void tryAddResultsSummaryProxyToContext(Map<String, Object> contextObjects, Notification notification) throws JAXBException, JsonProcessingException
	{
		if (null != resultsSummary) {
			try
			{
				String jsonShapeResultsSummary = jsonShapeCreatorBamboo.createJsonShapeResultsSummary(resultsSummary);
				JsonPathEvaluator resultsSummaryProxy = JsonPathEvaluatorProxy.createJsonPathEvaluatorProxyForMap(jsonShapeResultsSummary);
				contextObjects.put("resultsSummary", resultsSummaryProxy);
			} catch (Exception e)
			{
				String errorMessage = SEND_NOTIFICATION_ERROR_MESSAGE_BASE + e.getMessage();
				createSystemError(errorMessage, e);
			}
		} else {
			log.debug("Could not add resultsSummary to context, resultsSummary is null!");
		}
	}
	
	/**
	 * Builds an IdentityFederationAWSCredentialsProvider from the connector service, the given
	 * connector id, SYSTEM scope and the transaction template. Each lookup step is traced so a
	 * failing step shows in the logs.
	 */
	private AwsCredentialsProvider createCredentialsProvider(String awsConnectorId) {
		// get credentialsProvider for given connector
		log.trace("... retrieving AWSConnectorServiceAccessor");
		AWSConnectorServiceAccessor awsConnectorServiceAccessor = identityFederationAWSUtils.getAwsConnectorServiceAccessor();
		log.trace("... retrieving AWSConnectorService2");
		AWSConnectorService2 awsConnectorService2 = awsConnectorServiceAccessor.getAWSConnectorService();
		log.trace("... retrieving AWSCredentialsProvider");
		AwsCredentialsProvider awsCredentialsProvider = new IdentityFederationAWSCredentialsProvider(awsConnectorService2, awsConnectorId, 
				AWSConnectorScope.SYSTEM, transactionTemplate);
		
		return awsCredentialsProvider;
	}
	
	/**
	 * Logs the message, then records it without a throwable; AwsNotificationErrorHandler forwards
	 * it to the one-argument recordError.
	 */
	private void createSystemError(String errorMessage) {
		log.error(errorMessage);
		awsNotificationErrorHandler.recordError(errorMessage);
	}
	
	/**
	 * Logs the message with its stack trace, then records both; a non-null throwable makes
	 * AwsNotificationErrorHandler use the two-argument recordError.
	 */
	private void createSystemError(String errorMessage, Throwable throwable) {
		log.error(errorMessage, throwable);
		awsNotificationErrorHandler.recordError(errorMessage, throwable);
	}
}
