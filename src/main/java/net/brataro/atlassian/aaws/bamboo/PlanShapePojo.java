/*
 * Copies the identifying and status data of a Bamboo plan into plain fields so
 * JsonShapeCreatorBamboo can serialize it. Values are read once in the converting constructor and
 * exposed only through getters. The shape is therefore a fixed snapshot that does not follow later
 * changes to the plan. Unlike the deployment and results shapes, no value here is converted, and
 * each getter returns exactly what the plan returned.
 */
package net.brataro.atlassian.aaws.bamboo;

import com.atlassian.bamboo.plan.cache.ImmutablePlan;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "plan")
@XmlAccessorType(XmlAccessType.FIELD)
public class PlanShapePojo {
   
   private Long    averageBuildDuration;
   private String  buildKey;
   private String  buildName;
   private String  currentStatus;
   private String  description;
   /**
    * Boxed Integer and Long types let these fields stay null, as they do after the no-argument
    * constructor.
    */
   private Integer firstBuildNumber;
   private Long    id;
   private String  key;
   private Integer lastBuildNumber;
   private Long    masterId;
   private String  name;
   
   /**
    * Leaves all fields null; it exists for frameworks such as JAXB that create the class
    * reflectively.
    */
   public PlanShapePojo() {
      // we need to have an empty constructor
   }
   
   public PlanShapePojo(final ImmutablePlan plan) {
   
      // Each assignment is a direct copy. A plan getter that throws stops construction, because
      // nothing here is guarded.
      this.averageBuildDuration = plan.getAverageBuildDuration();
      this.buildKey = plan.getBuildKey();
      this.buildName = plan.getBuildName();
      this.currentStatus = plan.getCurrentStatus();
      this.description = plan.getDescription();
      this.firstBuildNumber = plan.getFirstBuildNumber();
      this.id = plan.getId();
      this.key = plan.getKey();
      this.lastBuildNumber = plan.getLastBuildNumber();
      this.masterId = plan.getMasterId();
      this.name = plan.getName();
   }
   
   public Long getAverageBuildDuration() {
      return this.averageBuildDuration;
   }
   
   public String getBuildKey() {
      return this.buildKey;
   }
   
   public String getBuildName() {
      return this.buildName;
   }
   
   public String getCurrentStatus() {
      return this.currentStatus;
   }
   
   public String getDescription() {
      return this.description;
   }
   
   public Integer getFirstBuildNumber() {
      return this.firstBuildNumber;
   }
   
   public Long getId() {
      return this.id;
   }
   
   public String getKey() {
      return this.key;
   }
   
   public Integer getLastBuildNumber() {
      return this.lastBuildNumber;
   }
   
   public Long getMasterId() {
      return this.masterId;
   }
   
   public String getName() {
      return this.name;
   }
}
