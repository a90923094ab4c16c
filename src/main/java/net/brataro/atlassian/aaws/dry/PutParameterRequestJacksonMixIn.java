package net.brataro.atlassian.aaws.dry;

import com.amazonaws.services.simplesystemsmanagement.model.ParameterTier;
import com.amazonaws.services.simplesystemsmanagement.model.ParameterType;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Jackson mix-in that uses the {@code String} based setters and ignores the
 * enum based ones.
 */
public abstract class PutParameterRequestJacksonMixIn {
    /**
     * Without one side ignored, Jackson sees two setters for "type" and fails with a
     * conflicting-setter error.
     */
    @JsonIgnore
    public abstract void setType(final ParameterType type);

    @JsonProperty
    public abstract void setType(final String type);

    @JsonIgnore
    public abstract void setTier(final ParameterTier tier);

    /**
     * The value arrives as plain text, so a tier name not known to the enum is still accepted
     * here.
     */
    @JsonProperty
    public abstract void setTier(final String tier);
}
