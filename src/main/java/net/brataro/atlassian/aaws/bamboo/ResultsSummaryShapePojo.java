/*
 * Snapshot of a Bamboo build results summary, flattened into plain values for JSON or XML output.
 * The converting constructor reads every value once. The four absolute timestamps pass through
 * AWSServiceWrapper and become ISO 8601 text: the cancelled, completed, build and queue dates.
 * Everything else is copied as it is, including the relative date descriptions and the duration
 * text. The getters expose the copies and there are no setters, so an instance does not change
 * after construction. JsonShapeCreatorBamboo builds one per call and serializes it straight away.
 */
package net.brataro.atlassian.aaws.bamboo;

import com.atlassian.bamboo.resultsummary.ResultsSummary;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import net.brataro.aws.dry.AWSServiceWrapper;

@XmlRootElement(name = "resultsSummary")
@XmlAccessorType(XmlAccessType.FIELD)
public class ResultsSummaryShapePojo {
   
   private Long    buildAgentId;
   private String  buildCancelledDate;
   private String  buildCompletedDate;
   private String  buildDate;
   private Integer buildNumber;
   /**
    * buildTime is copied as text straight from the summary; unlike queueTime, it is not one of the
    * converted timestamps.
    */
   private String  buildTime;
   private String  changesListSummary;
   /**
    * duration and processingDuration are numbers copied as returned, with no unit change. Their
    * text forms are kept separately in the matching Description fields.
    */
   private Long    duration;
   private String  durationDescription;
   /**
    * formatVersion is copied from the summary unchanged and has no bearing on the layout of this
    * shape.
    */
   private Integer formatVersion;
   private Long    id;
   private Long    logSize;
   private Long    processingDuration;
   private String  processingDurationDescription;
   /**
    * queueTime holds an ISO 8601 string made from the summary's date, not the summary's own value.
    */
   private String  queueTime;
   private String  reasonSummary;
   /**
    * The three relative date fields hold the summary's own descriptive text, copied without
    * conversion. They reflect the summary at the moment this shape is built.
    */
   private String  relativeBuildDate;
   private String  relativeBuildStartedDate;
   private String  relativeQueueDate;
   private Integer restartCount;
   private String  shortReasonSummary;
   private String  testSummary;
   /**
    * timeToFix is copied as the Long the summary returns, with no conversion applied here.
    */
   private Long    timeToFix;
   
   /**
    * Leaves every field null; JAXB needs it to create the class reflectively.
    */
   public ResultsSummaryShapePojo() {
      // we need to have an empty constructor
   }
   
   public ResultsSummaryShapePojo(final ResultsSummary resultsSummary) {
   
      this.buildAgentId = resultsSummary.getBuildAgentId();
      // Every date conversion goes through the same AWSServiceWrapper method, so these timestamps
      // share their format with DeploymentResultShapePojo.
      this.buildCancelledDate = AWSServiceWrapper.createISO8601TimestampFromDate( resultsSummary.getBuildCancelledDate() );
      this.buildCompletedDate = AWSServiceWrapper.createISO8601TimestampFromDate( resultsSummary.getBuildCompletedDate() );
      this.buildDate = AWSServiceWrapper.createISO8601TimestampFromDate( resultsSummary.getBuildDate() );
      this.buildNumber = resultsSummary.getBuildNumber();
      this.buildTime = resultsSummary.getBuildTime();
      this.changesListSummary = resultsSummary.getChangesListSummary();
      this.duration = resultsSummary.getDuration();
      this.durationDescription = resultsSummary.getDurationDescription();
      this.formatVersion = resultsSummary.getFormatVersion();
      this.id = resultsSummary.getId();
      this.logSize = resultsSummary.getLogSize();
      this.processingDuration = resultsSummary.getProcessingDuration();
      this.processingDurationDescription = resultsSummary.getProcessingDurationDescription();
      this.queueTime = AWSServiceWrapper.createISO8601TimestampFromDate( resultsSummary.getQueueTime() );
      this.reasonSummary = resultsSummary.getReasonSummary();
      this.relativeBuildDate = resultsSummary.getRelativeBuildDate();
      this.relativeBuildStartedDate = resultsSummary.getRelativeBuildStartedDate();
      this.relativeQueueDate = resultsSummary.getRelativeQueueDate();
      // restartCount is boxed, so it stays null rather than zero when the shape is built through
      // the no-argument constructor.
      this.restartCount = resultsSummary.getRestartCount();
      this.shortReasonSummary = resultsSummary.getShortReasonSummary();
      this.testSummary = resultsSummary.getTestSummary();
      this.timeToFix = resultsSummary.getTimeToFix();
   }
   
   public Long getBuildAgentId() {
      return this.buildAgentId;
   }
   
   public String getBuildCancelledDate() {
      return this.buildCancelledDate;
   }
   
   public String getBuildCompletedDate() {
      return this.buildCompletedDate;
   }
   
   public String getBuildDate() {
      return this.buildDate;
   }
   
   public Integer getBuildNumber() {
      return this.buildNumber;
   }
   
   public String getBuildTime() {
      return this.buildTime;
   }
   
   public String getChangesListSummary() {
      return this.changesListSummary;
   }
   
   public Long getDuration() {
      return this.duration;
   }
   
   public String getDurationDescription() {
      return this.durationDescription;
   }
   
   public Integer getFormatVersion() {
      return this.formatVersion;
   }
   
   public Long getId() {
      return this.id;
   }
   
   public Long getLogSize() {
      return this.logSize;
   }
   
   public Long getProcessingDuration() {
      return this.processingDuration;
   }
   
   public String getProcessingDurationDescription() {
      return this.processingDurationDescription;
   }
   
   public String getQueueTime() {
      return this.queueTime;
   }
   
   public String getReasonSummary() {
      return this.reasonSummary;
   }
   
   public String getRelativeBuildDate() {
      return this.relativeBuildDate;
   }
   
   public String getRelativeBuildStartedDate() {
      return this.relativeBuildStartedDate;
   }
   
   public String getRelativeQueueDate() {
      return this.relativeQueueDate;
   }
   
   public Integer getRestartCount() {
      return this.restartCount;
   }
   
   public String getShortReasonSummary() {
      return this.shortReasonSummary;
   }
   
   public String getTestSummary() {
      return this.testSummary;
   }
   
   public Long getTimeToFix() {
      return this.timeToFix;
   }
}
