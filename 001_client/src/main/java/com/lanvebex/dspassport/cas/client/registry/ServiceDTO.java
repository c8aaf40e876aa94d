package com.lanvebex.dspassport.cas.client.registry;

/**
 * Service definition of a platform.
 */
public class ServiceDTO {
    private String id;
    private String name;
    private String url;
    private boolean isPublic;

    public String dump() {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append(String.format("Service id : %s%s", getId(), "\n"));
        stringBuilder.append(String.format("Service name : %s%s", getName(), "\n"));
        stringBuilder.append(String.format("Service url : %s%s", getUrl(), "\n"));
        stringBuilder.append(String.format("Public : %s%s", isPublic(), "\n"));

        return stringBuilder.toString();
    }

    /**
     * Legacy service names are the short codes kept as the service id (such as "space" or "passport").
     *
     * @param serviceName the name asked for
     * @return true when the name equals the service id, ignoring case
     */
    public boolean matchLegacyCustomServiceName(String serviceName) {
        return null != serviceName && serviceName.equalsIgnoreCase(getId());
    }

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

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public void setPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }
}
