/*
 * Publishes one SNS message built from the action's rendered parameters template. run() turns the
 * rendered JSON into a PublishRequest and picks the configured region, or failing that the region
 * parsed from the topic ARN, with getDefaultRegion as the last resort. It returns the message id,
 * or a JSON envelope holding that id and the converted response.
 */
package net.brataro.aws.dry.action;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import net.brataro.atlassian.aaws.model.ActionResponseEnvelope;
import net.brataro.aws.dry.AmazonSNSWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.sns.model.PublishRequest;
import software.amazon.awssdk.services.sns.model.PublishResponse;

public class AmazonSNSActionRunner extends AbstractAwsActionRunner implements AwsActionRunner {

  private static final Logger log = LoggerFactory.getLogger( AmazonSNSActionRunner.class );
  
  public AmazonSNSActionRunner(final AwsActionModel awsActionModel, final Map<String, Object> variableContext, final AwsCredentialsProvider awsCredentialsProvider) {
    super( awsActionModel, variableContext, awsCredentialsProvider );
  }

  @Override
  public String run() throws Exception {
    
    String parametersEvaluated = evaluateParametersTemplate();
    
    // Parsing happens before region resolution because the topic ARN from the request is needed as
    // a region source.
    final PublishRequest publishRequest = this.objectMapper.readValue( parametersEvaluated, PublishRequest.serializableBuilderClass() ).build();
    log.debug( "Attempt to publish to SNS topc: " + publishRequest.topicArn() );
    
    // An explicit region in the client configuration takes precedence over whatever the topic ARN
    // says.
    Region awsRegion = getRegion();
    if ( null == awsRegion ) {
      awsRegion = getRegionFromTopicArn( publishRequest.topicArn() );
    }
    
    AmazonSNSWrapper amazonSNSWrapper = prepareAmazonSNSWrapper( awsRegion );

    final PublishResponse publishResult = amazonSNSWrapper.publish( publishRequest );
    
    // Both formats expose the message id. The envelope additionally carries the full response
    // converted to v1-style JSON.
    switch( getResultFormat() ) {
      case DEFAULT:
        String messageId = publishResult.messageId();
        log.debug( "Attempt returned message id: " + messageId );
        return messageId;
      case RESPONSE_ENVELOPE_JSON:
        log.debug( "Called with RESPONSE_ENVELOPE_JSON result format, adapting result processing ..." );
        ActionResponseEnvelope responseEnvelope = new ActionResponseEnvelope();
        responseEnvelope.setLegacyDefaultResult( publishResult.messageId() );
        
        ObjectMapper objectMapper = initializeObjectMapperWithFieldVisibilityAny();
        // The builder is serialized instead of the response because the field-visibility mapper
        // can read its private fields.
        JsonNode responseObjectJsonNode = objectMapper.valueToTree( publishResult.toBuilder() );
        String responseObjectJson = createSdkV1LegacyResponseObjectJson( objectMapper, responseObjectJsonNode );
        responseEnvelope.setResponseObject( responseObjectJson );
        
        return objectMapper.writeValueAsString( responseEnvelope );
      default:
        throw new UnsupportedOperationException();
    }
  }
  
  /**
   * Any exception from parsing the ARN, for example a malformed or null ARN, is logged and
   * replaced by the default region. The SDK call is still attempted there.
   */
  private Region getRegionFromTopicArn( String topicArn ) {
    // Initialized first so the catch block can log this value and return it unchanged on failure.
    Region awsRegion = getDefaultRegion();
    try {
      awsRegion = AmazonSNSWrapper.extractRegionFromTopicArn( topicArn );
    } catch ( Exception e ) {
      log.warn( "Failed to extract Region from topic ARN '{}', using AWS SDK default region '{}' as a fallback.", topicArn, awsRegion.id() );
    }
    return awsRegion;
  }
  
  /**
   * Builds a new wrapper on each run, bound to the runner's credentials provider and the resolved
   * region.
   */
  private AmazonSNSWrapper prepareAmazonSNSWrapper( Region awsRegion ) {
    
    log.debug( "Preparing AmazonSNSWrapper" );
    
    AmazonSNSWrapper amazonSNSWrapper = new AmazonSNSWrapper( this.awsCredentialsProvider, awsRegion );
    
    return amazonSNSWrapper;
  }

}
