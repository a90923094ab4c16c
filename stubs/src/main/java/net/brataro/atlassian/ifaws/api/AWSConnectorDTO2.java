// Stand-in for the API of the separate connector app (not available here): a connector's id,
// name, type and the role it stands for.
package net.brataro.atlassian.ifaws.api;

public class AWSConnectorDTO2 {
    private String id;
    private String name;
    private String type;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
