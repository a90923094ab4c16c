package net.brataro.atlassian.aaws.ao;

/**
 * Plain copy of an ActionEntity row: its id and the action model JSON kept in CONFIG.
 */
public class ActionDTO {
    private String id;
    /**
     * Kept as raw JSON text; whoever reads it parses it.
     */
    private String config;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }
}
