/*
 * Sends EventBridge/CloudWatch events described by the action's parameters template. run() renders
 * the template, builds a PutEventsRequest from it, requires an explicit region, and sends the call
 * through a wrapper created per run. It returns either the entry count or a JSON envelope that
 * also carries the converted response.
 */
package net.brataro.aws.dry.action;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import net.brataro.atlassian.aaws.model.ActionResponseEnvelope;
import net.brataro.aws.dry.AmazonCloudWatchEventsWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.cloudwatchevents.model.PutEventsRequest;
import software.amazon.awssdk.services.cloudwatchevents.model.PutEventsResponse;
import software.amazon.awssdk.services.cloudwatchevents.model.PutEventsResultEntry;

public class AmazonCloudWatchEventsActionRunner extends AbstractAwsActionRunner implements AwsActionRunner {

  private static final Logger log = LoggerFactory.getLogger( AmazonCloudWatchEventsActionRunner.class );
  
  public AmazonCloudWatchEventsActionRunner(final AwsActionModel awsActionModel, final Map<String, Object> variableContext, final AwsCredentialsProvider awsCredentialsProvider) {
    super( awsActionModel, variableContext, awsCredentialsProvider );
  }

  /**
   * Unlike the SNS and SQS runners, this one has no fallback region. A blank or missing region
   * fails before any network call.
   */
  @Override
  public String run() throws Exception {
    
    String parametersEvaluated = evaluateParametersTemplate();
    
    // serializableBuilderClass() lets Jackson fill the SDK builder's properties from the rendered
    // JSON before build() makes the immutable request.
    final PutEventsRequest putEventsRequest = this.objectMapper.readValue( parametersEvaluated, PutEventsRequest.serializableBuilderClass() ).build();
    log.debug( "Attempt to put {} EventBridge/CloudWatch events", putEventsRequest.entries().size() );
    
    Region awsRegion = getRegion();
    if ( null == awsRegion ) {
      String errorMessage = "Cannot put EventBridge/CloudWatch events - missing region in action configuration";
      
      throw new RuntimeException( errorMessage );
    }
    
    AmazonCloudWatchEventsWrapper amazonCloudWatchEventsWrapper = prepareAmazonCloudWatchEventsWrapper( awsRegion );
    
    final PutEventsResponse putEventsResult = amazonCloudWatchEventsWrapper.putEvents( putEventsRequest );
    // Counts all returned entries, failed ones included. For example, 3 entries with 1 failure
    // gives "3" here and "1" for failures.
    String numPutEvents = String.valueOf( putEventsResult.entries().size() );
    String numFailedEvents = String.valueOf( putEventsResult.failedEntryCount() );
    
    log.debug( "Attempt returned {} put events, with {} failures", numPutEvents, numFailedEvents );

    // The response reports failures only as a count. Individual failed entries are identified
    // below by their missing eventId.
    boolean hasFailedEvents = 0 != putEventsResult.failedEntryCount();
    if ( hasFailedEvents ) {
      for ( PutEventsResultEntry putEventsResultEntry : putEventsResult.entries() ) {
        if ( null == putEventsResultEntry.eventId() ) {
          log.error( "Found failed event with code {} and message '{}'", putEventsResultEntry.errorCode(), putEventsResultEntry.errorMessage() );
        }
      }
    }
    
    // In DEFAULT mode partial failures are only logged and the total entry count is still
    // returned, whereas envelope mode turns any failure into an exception.
    switch( getResultFormat() ) {
      case DEFAULT:
        return numPutEvents;
      case RESPONSE_ENVELOPE_JSON:
        log.debug( "Called with RESPONSE_ENVELOPE_JSON result format, adapting result processing ..." );
        // With the 3-entry, 1-failure example this throws "... failed entry count of 1", so no
        // envelope is produced.
        if ( hasFailedEvents ) {
          String errorMessage = "PutEvents call result reports non zero failed entry count of " + numFailedEvents;
          throw new RuntimeException( errorMessage );
        }
        ActionResponseEnvelope responseEnvelope = new ActionResponseEnvelope();
        responseEnvelope.setLegacyDefaultResult( numPutEvents );
        
        ObjectMapper objectMapper = initializeObjectMapperWithFieldVisibilityAny();
        // The builder is serialized instead of the response because the field-visibility mapper
        // can read its private fields.
        JsonNode responseObjectJsonNode = objectMapper.valueToTree( putEventsResult.toBuilder() );
        // Reshapes the tree into the v1-style layout so envelope consumers see httpStatusCode and
        // sdkResponseMetadata.requestId.
        String responseObjectJson = createSdkV1LegacyResponseObjectJson( objectMapper, responseObjectJsonNode );
        responseEnvelope.setResponseObject( responseObjectJson );
        
        return objectMapper.writeValueAsString( responseEnvelope );
      default:
        throw new UnsupportedOperationException();
    }
  }
  
  /**
   * Builds a new wrapper on each run, bound to the runner's credentials provider and the resolved
   * region.
   */
  private AmazonCloudWatchEventsWrapper prepareAmazonCloudWatchEventsWrapper( Region awsRegion ) {
    
    log.debug( "Preparing AmazonCloudWatchEventsWrapper" );
    
    AmazonCloudWatchEventsWrapper amazonCloudWatchEventsWrapper = new AmazonCloudWatchEventsWrapper( this.awsCredentialsProvider, awsRegion );
    
    return amazonCloudWatchEventsWrapper;
  }

}
