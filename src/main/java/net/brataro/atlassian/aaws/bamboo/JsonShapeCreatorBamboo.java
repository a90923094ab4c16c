/*
 * Turns Bamboo notification, deployment result, plan and results summary objects into JSON
 * strings. Each public method takes the same two steps: it wraps the Bamboo object in the matching
 * shape class from this package, then serializes that shape with a new Jackson ObjectMapper. A
 * mapper is made per call, so calls share no state. The JSON keys come from the shapes' public
 * getters, because a plain ObjectMapper does not read their JAXB annotations.
 */
package net.brataro.atlassian.aaws.bamboo;

import com.atlassian.bamboo.deployments.results.DeploymentResult;
import com.atlassian.bamboo.notification.Notification;
import com.atlassian.bamboo.plan.cache.ImmutablePlan;
import com.atlassian.bamboo.resultsummary.ResultsSummary;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import javax.xml.bind.JAXBException;

import net.brataro.atlassian.aaws.dry.JsonShapeCreatorBase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonShapeCreatorBamboo extends JsonShapeCreatorBase {
	
	private static final Logger		log								= LoggerFactory.getLogger
															( JsonShapeCreatorBamboo.class );
	
	public String createJsonShapeNotification(Notification notification)
			throws JAXBException, JsonProcessingException {
		NotificationShapeBean notificationShapeBean = new NotificationShapeBean
				( notification );
		ObjectMapper objectMapper = new ObjectMapper();
		// A serialization failure reaches the caller as JsonProcessingException; nothing is caught
		// here.
		String jsonShape = objectMapper.writeValueAsString( notificationShapeBean );
		return jsonShape;
	}
	
	/**
	 * Dates in the output are the ISO 8601 strings already built by DeploymentResultShapePojo, not
	 * raw Date values.
	 */
	public String createJsonShapeDeploymentResult(DeploymentResult deploymentResult)
			throws JAXBException, JsonProcessingException {
		DeploymentResultShapePojo deploymentResultShapePojo= new DeploymentResultShapePojo
				( deploymentResult );
		ObjectMapper objectMapper = new ObjectMapper();
		String jsonShape = objectMapper.writeValueAsString( deploymentResultShapePojo );
		return jsonShape;
	}
	
	/**
	 * The output carries exactly the eleven plan properties that PlanShapePojo copies,
	 * unconverted.
	 */
	public String createJsonShapePlan(ImmutablePlan plan)
			throws JAXBException, JsonProcessingException {
		PlanShapePojo planShapePojo = new PlanShapePojo( plan );
		ObjectMapper objectMapper = new ObjectMapper();
		String jsonShape = objectMapper.writeValueAsString( planShapePojo );
		return jsonShape;
	}
	
	/**
	 * The output has one key per getter of ResultsSummaryShapePojo, which is twenty-three keys,
	 * with the four absolute dates already turned into text.
	 */
	public String createJsonShapeResultsSummary(ResultsSummary resultsSummary)
			throws JAXBException, JsonProcessingException {
		ResultsSummaryShapePojo resultsSummaryPojo = new ResultsSummaryShapePojo
				( resultsSummary );
		ObjectMapper objectMapper = new ObjectMapper();
		String jsonShape = objectMapper.writeValueAsString( resultsSummaryPojo );
		return jsonShape;
	}
}
