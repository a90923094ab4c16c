package net.brataro.atlassian.aaws.dry;

/**
 * JSON shape of the event that drives an action: its class names and an ISO 8601 timestamp.
 */
public class EventShapeBean {

    private String canonicalName;
    /**
     * Short class name, e.g. BuildCompletedEvent or DeploymentFinishedEvent, as templates read it
     * through $event.simpleName.
     */
    private String simpleName;
    /**
     * Text rather than a date type, so it serializes exactly as set.
     */
    private String timestamp;

    public String getCanonicalName() {
        return canonicalName;
    }

    public void setCanonicalName(String canonicalName) {
        this.canonicalName = canonicalName;
    }

    public String getSimpleName() {
        return simpleName;
    }

    public void setSimpleName(String simpleName) {
        this.simpleName = simpleName;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
