/*
 * Holds the fields of a Lambda invoke request in a mutable bean, exposing and accepting the
 * payload as a UTF-8 string while storing it as SdkBytes. Setters fill the fields one at a time,
 * and toInvokeRequest then copies all six into a new InvokeRequest through its builder.
 */
package net.brataro.atlassian.aaws.dry;

import software.amazon.awssdk.core.SdkBytes;
import software.amazon.awssdk.services.lambda.model.InvokeRequest;

public class LambdaInvokeRequestSerializationProxy {

    private String functionName;
    private String invocationType;
    private String logType;
    private String clientContext;
    /**
     * Stored as bytes so it can go straight to the request builder; the String getter and setter
     * convert at the boundary.
     */
    private SdkBytes payload;
    private String qualifier;

    public LambdaInvokeRequestSerializationProxy() {
        
    }
    
    public String getFunctionName() {
        return functionName;
    }

    public String getInvocationType() {
        return invocationType;
    }

    public String getLogType() {
        return logType;
    }

    public String getClientContext() {
        return clientContext;
    }

    public String getPayload() {
        // Decodes the stored bytes as UTF-8 on each call, and an unset payload yields null.
        return null == payload ? null : payload.asUtf8String();
    }

    public String getQualifier() {
        return qualifier;
    }

    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }

    public void setInvocationType(String invocationType) {
        this.invocationType = invocationType;
    }

    public void setLogType(String logType) {
        this.logType = logType;
    }

    public void setClientContext(String clientContext) {
        this.clientContext = clientContext;
    }

    public void setPayload(String payload) {
        this.payload = SdkBytes.fromUtf8String(payload);
    }

    public void setQualifier(String qualifier) {
        this.qualifier = qualifier;
    }

    /**
     * Builds a new request from the current field values on each call, so later setter calls do
     * not change requests already returned.
     */
    public InvokeRequest toInvokeRequest() {
        InvokeRequest.Builder builder = InvokeRequest.builder();
        builder.functionName(functionName).invocationType(invocationType)
                .logType(logType).clientContext(clientContext)
                .payload(payload).qualifier(qualifier);
                
        return builder.build();
    }
    
}
