/*
 * Sends one SQS message built from the action's rendered parameters template. run() turns the
 * rendered JSON into a SendMessageRequest and picks the configured region, or failing that the
 * region parsed from the queue URL, with getDefaultRegion as the last resort. It returns the
 * message id, or a JSON envelope holding that id and the converted response.
 */
package net.brataro.aws.dry.action;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import net.brataro.atlassian.aaws.model.ActionResponseEnvelope;
import net.brataro.aws.dry.AmazonSQSWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.sqs.model.SendMessageRequest;
import software.amazon.awssdk.services.sqs.model.SendMessageResponse;

public class AmazonSQSActionRunner extends AbstractAwsActionRunner implements AwsActionRunner {

  private static final Logger log = LoggerFactory.getLogger( AmazonSQSActionRunner.class );
  
  public AmazonSQSActionRunner(final AwsActionModel awsActionModel, final Map<String, Object> variableContext, final AwsCredentialsProvider awsCredentialsProvider) {
    super( awsActionModel, variableContext, awsCredentialsProvider );
  }

  @Override
  public String run() throws Exception {
    
    String parametersEvaluated = evaluateParametersTemplate();
    
    // Parsing precedes region resolution because the queue URL inside the request is a fallback
    // region source.
    final SendMessageRequest sendMessageRequest = this.objectMapper.readValue( parametersEvaluated, SendMessageRequest.serializableBuilderClass() ).build();
    log.debug( "Attempt to send SQS message to '{}'", sendMessageRequest.queueUrl() );
    
    // An explicit region in the client configuration takes precedence over whatever the queue URL
    // says.
    Region awsRegion = getRegion();
    if ( null == awsRegion ) {
      awsRegion = getRegionFromQueueUrl( sendMessageRequest.queueUrl() );
    }
    
    AmazonSQSWrapper amazonSQSWrapper = prepareAmazonSQSWrapper( awsRegion );

    final SendMessageResponse sendMessageResult = amazonSQSWrapper.sendMessage( sendMessageRequest );

    // Both formats expose the message id. The envelope additionally carries the full response
    // converted to v1-style JSON.
    switch( getResultFormat() ) {
      case DEFAULT:
        String messageId = sendMessageResult.messageId();
        log.debug( "Attempt returned message id: " + messageId );
        return messageId;
      case RESPONSE_ENVELOPE_JSON:
        log.debug( "Called with RESPONSE_ENVELOPE_JSON result format, adapting result processing ..." );
        ActionResponseEnvelope responseEnvelope = new ActionResponseEnvelope();
        responseEnvelope.setLegacyDefaultResult( sendMessageResult.messageId() );
        
        ObjectMapper objectMapper = initializeObjectMapperWithFieldVisibilityAny();
        // The builder is serialized instead of the response because the field-visibility mapper
        // can read its private fields.
        JsonNode responseObjectJsonNode = objectMapper.valueToTree( sendMessageResult.toBuilder() );
        String responseObjectJson = createSdkV1LegacyResponseObjectJson( objectMapper, responseObjectJsonNode );
        responseEnvelope.setResponseObject( responseObjectJson );
        
        return objectMapper.writeValueAsString( responseEnvelope );
      default:
        throw new UnsupportedOperationException();
    }
  }
  
  /**
   * Any exception while reading the region from the queue URL is logged and answered with the
   * default region, so the send is still attempted.
   */
  private Region getRegionFromQueueUrl( String queueUrl ) {
    // Set before the try so the fallback is both logged and returned if extraction throws.
    Region awsRegion = getDefaultRegion();
    try {
      awsRegion = AmazonSQSWrapper.extractRegionFromQueueUrl( queueUrl );
    } catch ( Exception e ) {
      log.warn( "Failed to extract Region from topic ARN '{}', using AWS SDK default region '{}' as a fallback.", queueUrl, awsRegion.id() );
    }
    return awsRegion;
  }
  
  /**
   * Builds a new wrapper on each run, bound to the runner's credentials provider and the resolved
   * region.
   */
  private AmazonSQSWrapper prepareAmazonSQSWrapper( Region awsRegion ) {
    
    log.debug( "Preparing AmazonSQSWrapper" );
    
    AmazonSQSWrapper amazonSQSWrapper = new AmazonSQSWrapper( this.awsCredentialsProvider, awsRegion );
    
    return amazonSQSWrapper;
  }

}
