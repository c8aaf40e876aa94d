/*
 * Describes one platform: its id, name, ConfigDTO flags and list of ServiceDTO entries. dump
 * renders it as text, and findService narrows it to the services matching a name. The narrowed
 * result is a new PlatformDTO that reuses this platform's id, name, config object and matching
 * service objects.
 */
package com.lanvebex.dspassport.cas.client.registry;

import java.util.ArrayList;
import java.util.List;

/**
 * Platform definition.
 */

public class PlatformDTO {
    private String id;
    private String name;
    private ConfigDTO config;
    private List<ServiceDTO> services;

    /**
     * Needs both config and services to be set, otherwise it throws NullPointerException; each
     * service's text is preceded by a separator line.
     */
    public String dump() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(String.format("Platform id : %s%s", getId(), "\n"));
        stringBuilder.append(String.format("Platform name : %s%s", getName(), "\n"));
        stringBuilder.append(config.dump());

        services.forEach(s-> {
            stringBuilder.append("*****************\n");
            stringBuilder.append(s.dump());
        });
        return  stringBuilder.toString();
    }

    /**
     * Keeps every service whose name equals serviceName ignoring case, or that
     * ServiceDTO.matchLegacyCustomServiceName accepts, in list order. If none match, it throws
     * RegistryClientException instead of returning an empty platform. A null services list or a
     * service with a null name throws NullPointerException.
     */
    public PlatformDTO findService(String serviceName) throws RegistryClientException {
        PlatformDTO platformDTO = new PlatformDTO();
        List<ServiceDTO> serviceDTO = new ArrayList<>();
        for (ServiceDTO serviceActual : this.services){
            if (serviceName.toUpperCase().equalsIgnoreCase(serviceActual.getName().toUpperCase()) || serviceActual.matchLegacyCustomServiceName(serviceName) ){
                serviceDTO.add(serviceActual);
            }
        }

        if (serviceDTO.isEmpty()){
            throw new RegistryClientException(RegistryClientException.ErrorCodes.REGISTRY_CLIENT_ERROR, String.format("The desired service (%s) is not found in the result of this request", serviceName));
        }else {
            platformDTO.setId(getId());
            platformDTO.setName(getName());
            platformDTO.setConfig(getConfig());
            platformDTO.setServices(serviceDTO);
        }
        return platformDTO;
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

    public ConfigDTO getConfig() {
        return config;
    }

    public void setConfig(ConfigDTO config) {
        this.config = config;
    }

    public List<ServiceDTO> getServices() {
        return services;
    }

    public void setServices(List<ServiceDTO> services) {
        this.services = services;
    }
}
