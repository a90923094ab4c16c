/*
 * Captures a Bamboo deployment result as a flat snapshot of plain values so it can be serialized
 * to JSON or XML. The converting constructor copies the ids, the version name and the reason
 * summary as they are, and turns each of the four dates into text through AWSServiceWrapper. The
 * getters then expose those copies, and there are no setters, so an instance does not change after
 * construction.
 */
package net.brataro.atlassian.aaws.bamboo;

import com.atlassian.bamboo.deployments.results.DeploymentResult;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import net.brataro.aws.dry.AWSServiceWrapper;

@XmlRootElement(name = "deploymentResult")
@XmlAccessorType(XmlAccessType.FIELD)
public class DeploymentResultShapePojo {
   
   private Long    agentId;
   private String  deploymentVersionName;
   private Long    environmentId;
   private String  executedDate;
   private String  finishedDate;
   private Long    id;
   private String  queuedDate;
   private String  reasonSummary;
   private String  startedDate;
   
   /**
    * JAXB needs a no-argument constructor to create instances reflectively; this one leaves every
    * field null.
    */
   public DeploymentResultShapePojo() {
      // we need to have an empty constructor
   }
   
   public DeploymentResultShapePojo(final DeploymentResult deploymentResult) {
   
      this.agentId = deploymentResult.getAgentId();
      this.deploymentVersionName = deploymentResult.getDeploymentVersionName();
      this.environmentId = deploymentResult.getEnvironmentId();
      // Dates are stored as ISO 8601 strings rather than Date objects, so the serialized output
      // carries a readable timestamp and not a serializer's own rendering of a Date.
      this.executedDate = AWSServiceWrapper.createISO8601TimestampFromDate( deploymentResult.getExecutedDate() );
      this.finishedDate = AWSServiceWrapper.createISO8601TimestampFromDate( deploymentResult.getFinishedDate() );
      this.id = deploymentResult.getId();
      this.queuedDate = AWSServiceWrapper.createISO8601TimestampFromDate( deploymentResult.getQueuedDate() );
      this.reasonSummary = deploymentResult.getReasonSummary();
      this.startedDate = AWSServiceWrapper.createISO8601TimestampFromDate( deploymentResult.getStartedDate() );
   }
   
   public Long getAgentId() {
      return this.agentId;
   }
   
   public String getDeploymentVersionName() {
      return this.deploymentVersionName;
   }
   
   public Long getEnvironmentId() {
      return this.environmentId;
   }
   
   public String getExecutedDate() {
      return this.executedDate;
   }
   
   public String getFinishedDate() {
      return this.finishedDate;
   }
   
   public Long getId() {
      return this.id;
   }
   
   public String getQueuedDate() {
      return this.queuedDate;
   }
   
   public String getReasonSummary() {
      return this.reasonSummary;
   }
   
   public String getStartedDate() {
      return this.startedDate;
   }
}
