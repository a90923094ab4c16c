package net.brataro.atlassian.aaws.dry;

import com.amazonaws.services.lambda.model.InvocationType;
import com.amazonaws.services.lambda.model.LogType;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.nio.ByteBuffer;

/**
 * Jackson mix-in that makes the overloaded setters unambiguous:
 * <ol>
 * <li>The {@code String} based setters are used for deserialization.</li>
 * <li>The enum and {@link ByteBuffer} based setters are ignored.</li>
 * </ol>
 */
public abstract class LambdaInvokeRequestJacksonMixIn {
    /**
     * The mix-in is only a signature template, so these method names and parameter types have to
     * match the target class exactly or the annotations attach to nothing.
     */
    @JsonProperty
    public abstract void setInvocationType(final String invocationType);

    @JsonProperty
    public abstract void setLogType(final String logType);

    @JsonIgnore
    public abstract void setInvocationType(final InvocationType invocationType);

    @JsonIgnore
    public abstract void setLogType(final LogType logType);

    /**
     * The payload is bound from a JSON string; the ByteBuffer overload would otherwise compete for
     * the same "payload" property.
     */
    @JsonProperty
    public abstract void setPayload(final String payload);

    @JsonIgnore
    public abstract void setPayload(final ByteBuffer payload);
}
