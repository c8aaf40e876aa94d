package com.lanvebex.dspassport.cas.client.registry;

/**
 * <h1>IRegistryClient</h1>
 * Client of the services registry.
 */
public interface IRegistryClient {
    /**
     * Set the url of the registry.
     *
     * @param url the url of the registry.
     */
    void setUrl(String url);

    /**
     * Use the specified registry to retrieve all platform data including service data for the given user.
     *
     * @param user          Mandatory. End user initiating the request.
     * @param ticket        Mandatory. Service token for the END USER
     *
     * @return {@link PlatformsDTO}     Object
     *
     * @throws RegistryClientException          if the request failed
     */
    PlatformsDTO getServices(String user, String ticket) throws RegistryClientException;

    /**
     * Use the specified registry to retrieve all platform data including all service data
     * for the given platform, without authentication.
     *
     * @param platform      Mandatory. Platform name.
     *
     * @return {@link PlatformsDTO}
     *
     * @throws RegistryClientException          if the request failed
     */
    PlatformsDTO getServicesByPlatformNoAuth(String platform) throws RegistryClientException;

    /**
     * Use the specified registry to retrieve the data of one service of the given platform,
     * without authentication.
     *
     * @param platform      Mandatory. Platform name.
     * @param service       Mandatory. Service name.
     *
     * @return {@link PlatformsDTO}
     *
     * @throws RegistryClientException          if the request failed
     */
    PlatformsDTO getServicesByPlatformNoAuth(String platform, String service) throws RegistryClientException;
}
