/*
 * Runs one configured AWS action as a Bamboo task and turns its response into build variables and,
 * optionally, into the task's pass or fail result. execute builds a variable map from the task's
 * substituted variables plus an "event" JSON-path proxy, then creates and runs the action runner
 * while the thread context classloader is the one that loaded AWSServiceWrapper. The returned JSON
 * is parsed into a response envelope and published as automate.result.* variables. Only when the
 * configuration holds checkResponse set to true is the payload evaluated as a condition that
 * decides success or failure; any exception along the way ends the task with failedWithError.
 */
package net.brataro.atlassian.aaws.bamboo;

import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.configuration.ConfigurationMap;
import com.atlassian.bamboo.task.CommonTaskContext;
import com.atlassian.bamboo.task.TaskException;
import com.atlassian.bamboo.task.TaskResult;
import com.atlassian.bamboo.task.TaskResultBuilder;
import com.atlassian.bamboo.variable.CustomVariableContext;
import com.atlassian.bamboo.variable.VariableDefinitionContext;
import com.atlassian.bamboo.variable.substitutor.VariableSubstitutor;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.xml.bind.JAXBException;

import net.brataro.atlassian.aaws.dry.JsonPathEvaluator;
import net.brataro.atlassian.aaws.dry.JsonPathEvaluatorProxy;
import net.brataro.atlassian.aaws.event.SurrogateEvent;
import net.brataro.atlassian.aaws.model.ActionResponseEnvelope;
import net.brataro.atlassian.aaws.model.ConditionResponse;
import net.brataro.atlassian.dry.util.ContextClassLoaderSwitchingUtil;
import net.brataro.aws.dry.AWSServiceWrapper;
import net.brataro.aws.dry.action.AbstractAwsActionRunner;
import net.brataro.aws.dry.action.ActionRunnerResultFormat;
import net.brataro.aws.dry.action.AwsActionModel;
import net.brataro.aws.dry.action.AwsActionRunner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.regions.Region;

/**
 * Provides task execution formatting and result handling.
 *
 */
public class AutomateWithAWSTask extends BaseTask {
	
	private static final String VARIABLE_PREFIX_TASK = "automate.";
	/**
	 * Yields "automate.result.", so result variables are named for example
	 * "automate.result.responseJSON" or "automate.result.responseCondition".
	 */
	private static final String VARIABLE_PREFIX_TASK_RESULT = VARIABLE_PREFIX_TASK + "result.";
	
	private static final Logger log = LoggerFactory.getLogger(AutomateWithAWSTask.class);
	
	public AutomateWithAWSTask(CustomVariableContext customVariableContext) {
		super(customVariableContext);
	}

	/**
	 * Every exception raised inside the try, including those from building the variable context,
	 * is caught below and turned into failedWithError plus an error log entry. When checkResponse
	 * is off, no success or failure is set here and the builder's own state is returned.
	 */
	@Override
	protected TaskResult execute(final TaskResultBuilder taskResultBuilder, 
			final ConfigurationMap configurationMap, 
			final AwsActionModel actionModel, 
			final BuildLogger buildLogger,
			final CommonTaskContext taskContext, 
			final AwsCredentialsProvider credentialsProvider,
			final ClientOverrideConfiguration clientConfiguration, 
			final Region region) throws TaskException {
		
		try {
			buildLogger.addBuildLogEntry("Invoking AWS action: " + actionModel.getDisplayName());
			
			Map<String, Object> variableContext = createVariableContext(taskContext);
			
			// temporarily set the context classloader to the classloader that loaded the AWS service wrapper
			ClassLoader aawsClassloader = AWSServiceWrapper.class.getClassLoader();
			log.debug("Aaws classloader: " + aawsClassloader.toString());
			// Both creating the runner and calling run happen inside the callable, so anything
			// they resolve through the thread context classloader sees aawsClassloader; moving
			// either call out of the callable would run it under the caller's classloader.
			String result = ContextClassLoaderSwitchingUtil.runInContext(aawsClassloader, new Callable<String>() {
				
				@Override
				public String call() throws Exception {			
					AwsActionRunner actionRunner = AbstractAwsActionRunner
							.createAwsActionRunner(actionModel, variableContext, credentialsProvider);
					// Envelope JSON is the format that tryParseActionResponseEnvelope reads below;
					// with another format the parse step would not see the response object and
					// payload.
					actionRunner.setResultFormat(ActionRunnerResultFormat.RESPONSE_ENVELOPE_JSON);
					
					log.debug("Created AwsActionRunner of type: " + actionRunner.getClass());
					
					log.debug("Invoking AwsActionRunner");
					return actionRunner.run();
				}
			});
			// The result may carry a decrypted parameter value, so it is kept out of the log.
			log.debug("Invocation returned result");
			
			// parse result (done generically to make the utility methods available to any action - not only conditions)
			ActionResponseEnvelope responseEnvelope = AbstractAwsActionRunner.tryParseActionResponseEnvelope(result);
			logResponseGeneric(actionModel, buildLogger, responseEnvelope);
			
			// The containsKey test comes first, so a configuration without the key is never
			// treated as a condition; the configurator stores this key only for condition-capable
			// actions.
			boolean treatAsCondition = configurationMap.containsKey(AutomateWithAWSTaskConfigurator.CHECK_RESPONSE) &&
					configurationMap.getAsBoolean(AutomateWithAWSTaskConfigurator.CHECK_RESPONSE);
			
			if (treatAsCondition) {
				
				// Thrown here and caught by the outer catch, so a condition task without a payload
				// ends as failedWithError, not as an ordinary failure.
				if (!responseEnvelope.hasResponsePayload()) {
					String errorMessage = "Missing response payload (expected condition response)";
					throw new RuntimeException(errorMessage);
				}
				
				// Any failure in evaluation or in creating the variable is rewrapped with a
				// message naming the parse step, then reaches the outer catch.
				try {
					ConditionResponse conditionResponse = AbstractAwsActionRunner.tryEvaluateConditionResponse(responseEnvelope.getResponsePayload());
					
					Map<String, String> entries = new LinkedHashMap<String, String>();
					// The condition variable is published as "true" or "false" before the result
					// is set, so it exists for both outcomes.
					entries.put(VARIABLE_PREFIX_TASK_RESULT + "responseCondition", Boolean.toString(conditionResponse.getResult()));
					createAndLogVariables(buildLogger, entries);
					
					if (conditionResponse.getResult()) {
						buildLogger.addBuildLogEntry("Task execution response evaluated as success");
						taskResultBuilder.success();
					} else {
						buildLogger.addBuildLogEntry("Task execution response evaluated as failure");
						taskResultBuilder.failed();
					}
				} catch (Exception e) {
					String errorMessage = "Can't parse response payload as condition response: " + e.getMessage();
					throw new RuntimeException(errorMessage);
				}
			}
		} catch (Exception e) {
			buildLogger.addErrorLogEntry("Task execution failed: ", e);
			taskResultBuilder.failedWithError();
			return taskResultBuilder.build();
		}
		return taskResultBuilder.build();
	}

	/**
	 * Logs the response object and, if present, the payload, then publishes them as responseJSON
	 * and responsePayload; the payload variable is created only when a payload exists. The
	 * LinkedHashMap keeps responseJSON first in the log.
	 */
	private void logResponseGeneric(AwsActionModel actionModel, BuildLogger buildLogger,
			ActionResponseEnvelope responseEnvelope) {

		// TODO: log payload length instead of actual payload?
		buildLogger.addBuildLogEntry("Task execution finished with response: " + responseEnvelope.getResponseObject());
		
		if (responseEnvelope.hasResponsePayload()) {
			buildLogger.addBuildLogEntry("... with payload: " + responseEnvelope.getResponsePayload());
		}

		buildLogger.addBuildLogEntry(
				String.format("Creating result variables for action '%s':", actionModel.getDisplayName()));
		Map<String, String> entries = new LinkedHashMap<String, String>();
		entries.put(VARIABLE_PREFIX_TASK_RESULT + "responseJSON", responseEnvelope.getResponseObject());
		if (responseEnvelope.hasResponsePayload()) {
			entries.put(VARIABLE_PREFIX_TASK_RESULT + "responsePayload", responseEnvelope.getResponsePayload());
		}
		createAndLogVariables(buildLogger, entries);
	}

	/**
	 * Copies each VariableDefinitionContext under its variable name into an Object map, then adds
	 * "event": a JSON-path evaluator over the JSON shape of a fresh SurrogateEvent. Because
	 * "event" is put last, it replaces any task variable of that name.
	 */
	private Map<String, Object> createVariableContext(CommonTaskContext taskContext)
			throws JAXBException, JsonProcessingException {
		
		VariableSubstitutor variableSubstitutor = createVariableSubstitutor(taskContext);
		Map<String, VariableDefinitionContext> variableDefinitionContextMap =variableSubstitutor.getVariableContexts();
		
		// Sized to the variable count so the copy loop does not trigger resizing.
		Map<String, Object> variableContext = new HashMap<String, Object>(variableDefinitionContextMap.size());
		for (Map.Entry<String, VariableDefinitionContext> entry : variableDefinitionContextMap.entrySet()) {
			variableContext.put(entry.getKey(), entry.getValue());
		}
		
		log.debug("Could not determine event, creating surrogate ...!");
		SurrogateEvent pojoEvent = new SurrogateEvent();
		JsonShapeCreatorBamboo jsonShapeCreatorBamboo = new JsonShapeCreatorBamboo();
		String jsonShapeEvent = jsonShapeCreatorBamboo.createJsonShapeEvent(pojoEvent);
		
		JsonPathEvaluator eventProxy = JsonPathEvaluatorProxy.createJsonPathEvaluatorProxyForMap(jsonShapeEvent);
		variableContext.put("event", eventProxy);

		return variableContext;
	}
	
	@Override
	protected boolean isRegionRequired() {
		return false;
	}
	
}
