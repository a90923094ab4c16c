/*
 * Shared base for runners that each perform one AWS call described by an AwsActionModel. Callers
 * obtain a runner through createAwsActionRunner, which maps the model's action key to a concrete
 * subclass. The subclass's run() renders the parameters template against the variable context,
 * deserializes the result into an SDK request with objectMapper, and resolves region and
 * credentials through the protected getters. It then returns a plain value or a JSON envelope
 * depending on resultFormat, which must be set before run(). Static helpers build mappers, reshape
 * SDK v2 responses into v1-style JSON, and parse envelope and condition payloads.
 */
package net.brataro.aws.dry.action;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import net.brataro.atlassian.aaws.dry.VelocityTemplateRenderer;
import net.brataro.atlassian.aaws.model.ActionCapability;
import net.brataro.atlassian.aaws.model.ActionResponseEnvelope;
import net.brataro.atlassian.aaws.model.ConditionResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.regions.Region;

public abstract class AbstractAwsActionRunner implements AwsActionRunner {
  
  private static final Logger log = LoggerFactory.getLogger( AbstractAwsActionRunner.class );

  protected final AwsActionModel awsActionModel;
  
  /**
   * Never null after construction; a null argument is replaced by an empty map. The caller's map
   * is stored by reference, not copied.
   */
  protected final Map<String, Object> variableContext;

  protected final AwsCredentialsProvider awsCredentialsProvider;
  
  protected final ObjectMapper objectMapper;
  
  /**
   * Starts as DEFAULT and may be changed after construction; subclasses read it only at the end of
   * run() to choose the return shape.
   */
  protected ActionRunnerResultFormat resultFormat = ActionRunnerResultFormat.DEFAULT;
  
  @Override
  public ActionRunnerResultFormat getResultFormat() {
    return this.resultFormat;
  }
  
  @Override
  public void setResultFormat( ActionRunnerResultFormat resultFormat ) {
    this.resultFormat = resultFormat;
  }
    
  /**
   * The base runner advertises only ASYNC, so isConditionCapableAction is false for every runner
   * that does not override this.
   */
  @Override
  public EnumSet<ActionCapability> getSupportedCapabilities() {
    return EnumSet.of( ActionCapability.ASYNC );
  }
    
  public AbstractAwsActionRunner(final AwsActionModel awsActionModel, 
      final Map<String, Object> variableContext, 
      final AwsCredentialsProvider awsCredentialsProvider) {
    this.awsActionModel = awsActionModel;
    
    // Replacing null with an empty map lets evaluateParametersTemplate call isEmpty() without a
    // null check.
    if ( null != variableContext ) {
      this.variableContext = variableContext;
    } else {
      this.variableContext = new HashMap<String, Object>( 0 );
    }
    this.awsCredentialsProvider = awsCredentialsProvider;
    
    this.objectMapper = initializeObjectMapper();
  }

  /**
   * Every call creates a new mapper. Callers that share one, such as objectMapper, must not
   * reconfigure it per request.
   */
  public static ObjectMapper initializeObjectMapper() {
    ObjectMapper objectMapper = new ObjectMapper();
    
    // Lets a template write "TopicArn" or "topicArn" and still bind to the same request property.
    objectMapper.configure( MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true );
    
    // Rendered templates may put raw newlines or tabs inside JSON strings; without this, parsing
    // them would fail.
    objectMapper.configure( JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true );
    
    // support java.time types
    objectMapper.registerModule( new JavaTimeModule() );
    
    return objectMapper;
  }
  
  /**
   * Field visibility ANY makes Jackson serialize private fields, which is what lets the runners
   * turn SDK response builders from toBuilder() into JSON trees.
   */
  public static ObjectMapper initializeObjectMapperWithFieldVisibilityAny() {
    ObjectMapper objectMapper = initializeObjectMapper();
    
    objectMapper.setVisibility( PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY );
    
    return objectMapper;
  }
  
  /**
   * Mutates the given node in place, so it must be a JSON object or the cast fails. Example:
   * {"messageId":"m","sdkHttpResponse":{"statusCode":200},"responseMetadata":{"metadata":{"AWS_REQUEST_ID":"r1"}}}
   * becomes
   * {"messageId":"m","httpStatusCode":200,"sdkResponseMetadata":{"requestId":"r1"},"sdkHttpMetadata":{"httpHeaders":{"AWS_REQUEST_ID":"r1"}}}.
   */
  public static String createSdkV1LegacyResponseObjectJson(final ObjectMapper objectMapper, JsonNode responseObjectJsonNode) throws JsonProcessingException {
    ObjectNode legacyResponseObject = (ObjectNode) responseObjectJsonNode;
    
    JsonNode statusCode = responseObjectJsonNode.path( "sdkHttpResponse" ).path( "statusCode" );
    legacyResponseObject.set( "httpStatusCode", statusCode );
    
    JsonNode requestId = responseObjectJsonNode.path( "responseMetadata" ).path( "metadata" ).path( "AWS_REQUEST_ID" );
    legacyResponseObject.putObject( "sdkResponseMetadata" ).set( "requestId", requestId );
    
    JsonNode headers = responseObjectJsonNode.path( "responseMetadata" ).path( "metadata" );
    legacyResponseObject.putObject( "sdkHttpMetadata" ).set( "httpHeaders", headers );
    
    // The v2 nodes are removed only after their values were copied above; removing them first
    // would leave those path() lookups empty.
    legacyResponseObject.remove( "sdkHttpResponse" );
    legacyResponseObject.remove( "responseMetadata" );
    
    return objectMapper.writeValueAsString( legacyResponseObject );
  }
  
  /**
   * Uses a fresh case-insensitive mapper. Malformed or mismatched JSON propagates as a Jackson
   * exception instead of returning null.
   */
  public static ConditionResponse tryEvaluateConditionResponse( final String responsePayload ) throws JsonParseException, JsonMappingException, IOException {
    ObjectMapper objectMapper = initializeObjectMapper();
    ConditionResponse conditionResponse = objectMapper.readValue( responsePayload, ConditionResponse.class );
    
    return conditionResponse;
  }
  
  public static ActionResponseEnvelope tryParseActionResponseEnvelope( final String result ) throws JsonParseException, JsonMappingException, IOException {
    ObjectMapper objectMapper = initializeObjectMapper();
    ActionResponseEnvelope actionResponseEnvelope = objectMapper.readValue( result, ActionResponseEnvelope.class );
    
    return actionResponseEnvelope;
  }
  
  @Override
  public abstract String run() throws Exception;

  /**
   * An unknown action key makes fromKey return null, which is reported here with the raw string.
   * Known keys without a runner fall to the default branch.
   */
  public static AwsActionRunner createAwsActionRunner(final AwsActionModel awsActionModel, final Map<String, Object> variableContext, final AwsCredentialsProvider awsCredentialsProvider) {
    final AwsAction awsAction = AwsAction.fromKey( awsActionModel.getAction() );
    if ( null == awsAction ) {
      throw new RuntimeException( "Unable to derive AwsAction from action string: " + awsActionModel.getAction() );
    }
    
    switch ( awsAction ) {
      case SNS_PUBLISH:
        return new AmazonSNSActionRunner( awsActionModel, variableContext, awsCredentialsProvider );
      case LAMBDA_INVOKE:
        return new AWSLambdaActionRunner( awsActionModel, variableContext, awsCredentialsProvider );
      case STEPFUNCTIONS_START:
        return new AWSStepFunctionsStartActionRunner( awsActionModel, variableContext, awsCredentialsProvider );
      case STEPFUNCTIONS_START_SYNC:
        return new AWSStepFunctionsStartSyncActionRunner( awsActionModel, variableContext, awsCredentialsProvider );
      case EVENTS_PUT:
        return new AmazonCloudWatchEventsActionRunner( awsActionModel, variableContext, awsCredentialsProvider );
      case SYSTEMSMANAGER_PARAMETER_GET:
        return new SystemsManagerParameterGetActionRunner( awsActionModel, variableContext, awsCredentialsProvider );
      case SYSTEMSMANAGER_PARAMETER_PUT:
        return new SystemsManagerParameterPutActionRunner( awsActionModel, variableContext, awsCredentialsProvider );
      case SYSTEMSMANAGER_AUTOMATION_EXECUTION_START:
        return new SystemsManagerAutomationExecutionStartActionRunner( awsActionModel, variableContext, awsCredentialsProvider );
      case SQS_MESSAGE_SEND:
        return new AmazonSQSActionRunner( awsActionModel, variableContext, awsCredentialsProvider );
      default:
        throw new RuntimeException( "Unsupported AwsAction: " + awsAction.getKey() );
    }
  }
  
  /**
   * Passing null is fine because the constructor swaps a null context for an empty map, so the
   * template is returned unrendered.
   */
  public static AwsActionRunner createAwsActionRunner(final AwsActionModel awsActionModel, final AwsCredentialsProvider awsCredentialsProvider) {
    return createAwsActionRunner( awsActionModel, null, awsCredentialsProvider );
  }
  
  /**
   * The JSON is first parsed into a model, then dispatched exactly like the model overload; parse
   * errors surface before any runner is built.
   */
  public static AwsActionRunner createAwsActionRunner(final String actionModelJson, final Map<String, Object> variableContext, final AwsCredentialsProvider awsCredentialsProvider) throws JsonParseException, JsonMappingException, IOException {
    AwsActionModel awsActionModel = AwsActionModel.fromJsonString( actionModelJson );
    
    return createAwsActionRunner( awsActionModel, variableContext, awsCredentialsProvider );
  }
  
  public static AwsActionRunner createAwsActionRunner(final String actionModelJson, final AwsCredentialsProvider awsCredentialsProvider) throws JsonParseException, JsonMappingException, IOException {
    return createAwsActionRunner( actionModelJson, null, awsCredentialsProvider );
  }
  
  /**
   * Builds a throwaway runner only to read its capability set. An unknown action therefore throws
   * here as in the factory.
   */
  public static boolean isConditionCapableAction( final String action ) {
    AwsActionModel mockActionModel = new AwsActionModel();
    mockActionModel.setAction( action );
    
    // Throws if anything tries to resolve credentials. This works because only
    // getSupportedCapabilities is called, and it needs none.
    AwsCredentialsProvider mockCredentialsProvider = new AwsCredentialsProvider() {
      @Override
      public AwsCredentials resolveCredentials() {
        throw new UnsupportedOperationException( "Unimplemented method 'resolveCredentials'" );
      }
    };
    
    AwsActionRunner mockActionRunner = createAwsActionRunner( mockActionModel, mockCredentialsProvider );
    
    return mockActionRunner.getSupportedCapabilities().contains( ActionCapability.CONDITION );
  }
  
  /**
   * Returns null when there is no client configuration or the region name is blank. Each subclass
   * decides whether to fail or fall back.
   */
  protected Region getRegion() {
    Region region = null;
    
    AwsActionClientConfiguration clientConfiguration = this.awsActionModel.getClientConfiguration();
    if ( null != clientConfiguration ) {
      String regionName = clientConfiguration.getRegion();
      region = StringUtils.isNotBlank( regionName ) ? Region.of( regionName ) : null;
    }
    
    return region;
  }
  
  /**
   * US_EAST_1 is the fallback the SNS and SQS runners use when they cannot derive a region.
   */
  protected Region getDefaultRegion() {
    return Region.US_EAST_1;
  }
  
  /**
   * With an empty context the template is returned as is, skipping Velocity rendering entirely;
   * any non-empty context sends it through replaceVariables.
   */
  protected String evaluateParametersTemplate() throws Exception {
    if ( this.variableContext.isEmpty() ) {
      return this.awsActionModel.getParametersTemplate();
    } else {
      return replaceVariables( this.awsActionModel.getParametersTemplate() );
    }
  }
  
  protected AwsCredentialsProvider getCredentialsProvider() {
    return this.awsCredentialsProvider;
  }
  
  /**
   * A new renderer is built on every call, bound to the current contents of variableContext.
   */
  private String replaceVariables( String template ) throws Exception {
    VelocityTemplateRenderer renderer = new VelocityTemplateRenderer( this.variableContext );
    return renderer.render( template );
  }

}
