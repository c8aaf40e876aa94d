/*
 * Turns a registry JSON reply into platforms and their services, and answers lookups on them. The
 * constructor reads an object whose keys are platform names, each mapping service keys to objects
 * carrying a url. It builds one PlatformDTO per platform with default config, and it names each
 * service through the fixed table in serviceDisplayNameIsPublicMapping. findPlatform, findService
 * and getServiceUrl search by id or name, ignoring case, and throw RegistryClientException when
 * nothing matches. mergePlatforms folds another result into this one.
 */
package com.lanvebex.dspassport.cas.client.registry;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;

/**
 * PlatformsDTO list
 */
public class PlatformsDTO{
    /**
     * 0 after parsing; mergePlatforms may raise it to 1. InputValidator rejects any nonzero code.
     */
    private int code;
    /**
     * Initialised so an instance built with the empty constructor can be dumped, searched or
     * merged into without a NullPointerException.
     */
    private List<PlatformDTO> platforms = new ArrayList<>();

    /**
     * Example: {"eu1":{"myapp":{"url":"u"}}} yields a platform with id and name "eu1" and one
     * service with id "myapp", name "myapp", public false and url "u". Malformed JSON, or a
     * top-level value that is not an object, makes readObject throw.
     */
    public PlatformsDTO(String source) {
        JsonReader jsonPlatforms = Json.createReader(new StringReader(source));
        JsonObject jsonPlatformsObject = jsonPlatforms.readObject();
        List<PlatformDTO> platformDTO = new ArrayList<>();
        jsonPlatformsObject.forEach((keyPlatform, valuePlatform) -> {
            PlatformDTO platform = new PlatformDTO();
            platform.setId(keyPlatform);
            platform.setName(keyPlatform);

            // Every parsed platform gets the same defaults, share false and messaging true;
            // nothing in the JSON is read into the config.
            ConfigDTO configDTO = new ConfigDTO();
            configDTO.setShare(false);
            configDTO.setMessaging(true);
            platform.setConfig(configDTO);

            // Re-parses the value's JSON text as an object; a platform value that is not a JSON
            // object makes readObject throw.
            JsonReader jsonServices = Json.createReader(new StringReader(valuePlatform.toString()));
            JsonObject jsonServicesObject = jsonServices.readObject();
            List<ServiceDTO> serviceDTOS = new ArrayList<>();

            jsonServicesObject.forEach((keyService, valueService) -> {
                ServiceDTO service = new ServiceDTO();

                // The mapping returns [id, display name, public flag]. If the list is not exactly
                // three entries, the lowercased key is used for both id and name, and the service
                // is not public.
                List<String> servicesDisplayName = serviceDisplayNameIsPublicMapping(keyService);
                if (null == servicesDisplayName || servicesDisplayName.isEmpty() || servicesDisplayName.size() != 3) {
                    service.setId(keyService.toLowerCase());
                    service.setName(keyService.toLowerCase());
                    service.setPublic(false);
                } else {
                    service.setId(servicesDisplayName.get(0));
                    service.setName(servicesDisplayName.get(1));
                    // A service is public only when the third entry, trimmed, equals "true"
                    // ignoring case.
                    if (null == servicesDisplayName.get(2) || servicesDisplayName.get(2).trim().isEmpty() || !servicesDisplayName.get(2).trim().equalsIgnoreCase("true")) {
                        service.setPublic(false);
                    } else {
                        service.setPublic(true);
                    }
                }

                JsonReader jsonServiceValue = Json.createReader(new StringReader(valueService.toString()));
                JsonObject jsonServiceValueObject = jsonServiceValue.readObject();
                // javax.json getString throws when "url" is absent or is not a string, so a
                // service without a url aborts the whole parse.
                service.setUrl(jsonServiceValueObject.getString("url"));
                serviceDTOS.add(service);
            });

            platform.setServices(serviceDTOS);
            platformDTO.add(platform);
        });
        this.setPlatforms(platformDTO);
        // Code 0 marks a successful parse; InputValidator.check(PlatformsDTO) additionally
        // requires a non-empty platforms list.
        this.code = 0;
    }

    PlatformsDTO(){
        /* Creates an empty PlatformsDTO instance */
    }



    /**
     * Emits a separator line before each platform's dump; an empty list gives an empty string.
     */
    public String dump() {
        StringBuilder stringBuilder = new StringBuilder();

        platforms.forEach(p -> {
            stringBuilder.append("--------------------\n");
            stringBuilder.append(p.dump());
        });

        return stringBuilder.toString();
    }

    /**
     * Finds the platform first, then narrows it to the matching services. Either lookup can throw
     * RegistryClientException. The result carries this object's code and exactly one platform.
     */
    public PlatformsDTO findService(String platformName, String serviceName) throws RegistryClientException {
        PlatformsDTO platformsDTO = new PlatformsDTO();
        List<PlatformDTO> platformsList = new ArrayList<>();
        platformsList.add(findPlatform(platformName).findService(serviceName));
        platformsDTO.setCode(getCode());
        platformsDTO.setPlatforms(platformsList);
        return platformsDTO;
    }

    /**
     * Returns the first platform whose id or name equals platformName ignoring case; the parsing
     * constructor sets both to the same key.
     */
    public PlatformDTO findPlatform(String platformName) throws RegistryClientException {
        for (PlatformDTO platform: this.platforms){
            if (platform.getId().toUpperCase().equalsIgnoreCase(platformName.toUpperCase()) || platform.getName().toUpperCase().equalsIgnoreCase(platformName.toUpperCase())){
                return platform;
            }
        }

        throw new RegistryClientException(RegistryClientException.ErrorCodes.REGISTRY_CLIENT_ERROR, String.format("The desired platform (%s) is not found in the result of this request", platformName));
    }

    /**
     * Merge one specified source object in the current one. Platforms whose id is not yet present are appended,
     * and a source code of 1 is propagated.
     * @param source        Specified source object to merge with the current one
     */

    protected void mergePlatforms(PlatformsDTO source) {


        // Only a source code of 1 is copied. For example, this code 0 with source code 1 becomes
        // 1, while source code 2 leaves 0.
        if (1 == source.getCode()) {
            this.setCode(source.getCode());
        }

        // Adds the source's PlatformDTO objects themselves, not copies. A platform whose id is
        // already present is skipped, so the entry added first wins.
        source.getPlatforms().forEach(this::addPlatform);
    }

    private void addPlatform(final PlatformDTO platform) {
        if (!containPlatform(platform.getId())) {
            this.platforms.add(platform);
        }
    }

    /**
     * Compares ids exactly, with case, unlike the lookups: "EU1" and "eu1" are both kept by a
     * merge, and findPlatform then returns whichever comes first.
     */
    private boolean containPlatform(String id) {
        for (PlatformDTO p: this.platforms){
            if (p.getId().equals(id)){
                return true;
            }
        }
        return false;
    }

    /**
     * Trims and upper-cases the key before matching, so " myApp " goes to the default branch and
     * gives ["myapp", "myapp", "false"]. Some distinct keys share one display name but get
     * different ids, so findService can then return two services for one name, while getServiceUrl
     * returns the first.
     */
    private List<String> serviceDisplayNameIsPublicMapping(String serviceCode){

        List<String> listService = new ArrayList<>();
        switch (serviceCode.trim().toUpperCase()){
            case "3DSPACE":
                listService.add("space");
                listService.add("3DSpace");
                listService.add("true");
                break;
            case "3DSWYM":
                listService.add("swym");
                listService.add("3DSwym");
                listService.add("true");
                break;
            case "3DMESSAGING":
                listService.add("rtc");
                listService.add("3DMessaging");
                listService.add("false");
                break;
            case "3DPASSPORT":
                listService.add("3dpassport");
                listService.add("3DPassport");
                listService.add("true");
                break;
            case "6WTAG":
                listService.add("tagger");
                listService.add("6WTags");
                listService.add("false");
                break;
            case "3DDRIVE":
                listService.add("drive");
                listService.add("3DDrive");
                listService.add("true");
                break;
            case "3DEBOM":
                listService.add("ebom");
                listService.add("e3DBOM");
                listService.add("false");
                break;
            case "GLOBE":
                listService.add("globe");
                listService.add("globe");
                listService.add("false");
                break;
            case "MPDATAMGT":
                listService.add("marketplace");
                listService.add("marketplace");
                listService.add("false");
                break;
            case "GEOSERVICE":
                listService.add("geoservice");
                listService.add("geoservice");
                listService.add("false");
                break;
            case "SPACONTENTOPTIMIZER":
                listService.add("spacontentoptimizer");
                listService.add("SPAContentOptimizer");
                listService.add("false");
                break;
            case "3DCOMMENT":
                listService.add("comment");
                listService.add("comment");
                listService.add("false");
                break;
            case "DESIGN":
                listService.add("design");
                listService.add("3DDesign");
                listService.add("false");
                break;
            case "3DDESIGN":
                listService.add("3ddesign");
                listService.add("3DDesign");
                listService.add("false");
                break;
            case "SEARCH":
                listService.add("search");
                listService.add("3DSearch");
                listService.add("false");
                break;
            case "3DSEARCH":
                listService.add("3dsearch");
                listService.add("3DSearch");
                listService.add("false");
                break;
            case "PASSPORT":
                listService.add("passport");
                listService.add("3DPassport");
                listService.add("true");
                break;
            case "3DCOMPUTEORCHESTRATION":
                listService.add("hpc");
                listService.add("3DComputeOrchestration");
                listService.add("false");
                break;
            case "ONEPART":
                listService.add("onepart");
                listService.add("OnePart");
                listService.add("false");
                break;
            case "3DDASHBOARD":
                listService.add("3ddashboard");
                listService.add("3DDashboard");
                listService.add("false");
                break;
            case "3DCOMPASS":
                listService.add("3dcompass");
                listService.add("3DCompass");
                listService.add("true");
                break;
            case "EXCHANGE":
                listService.add("exchange");
                listService.add("exchange");
                listService.add("true");
                break;
            default:
                listService.add(serviceCode.trim().toUpperCase().toLowerCase());
                listService.add(serviceCode.trim().toUpperCase().toLowerCase());
                listService.add("false");
                break;
        }
        return listService;
    }
    /**
     * Stops at the first platform matching by id or name. If that platform has no matching
     * service, it throws the service-not-found error without looking at later platforms; it throws
     * the platform error only when no platform matches.
     */
    public String getServiceUrl(String platformName, String name) throws RegistryClientException {
        for (PlatformDTO platform: this.platforms){
            if (platform.getId().toUpperCase().equalsIgnoreCase(platformName.toUpperCase()) || platform.getName().toUpperCase().equalsIgnoreCase(platformName.toUpperCase())){
                for (ServiceDTO service: platform.getServices()){
                    if (name.toUpperCase().equalsIgnoreCase(service.getName().toUpperCase()) || service.matchLegacyCustomServiceName(name)){
                        return service.getUrl();
                    }

                }

                throw new RegistryClientException(RegistryClientException.ErrorCodes.REGISTRY_CLIENT_ERROR, String.format("The desired service (%s) is not found in the result of this request", name));
            }

        }
        throw new RegistryClientException(RegistryClientException.ErrorCodes.REGISTRY_CLIENT_ERROR, String.format("The desired platform (%s) is not found in the result of this request", platformName));
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    /**
     * Returns the live list; mergePlatforms appends to this same list.
     */
    public List<PlatformDTO> getPlatforms() {
        return platforms;
    }

    /**
     * Stores the given list itself, so later merges into this object also change the caller's
     * list.
     */
    public void setPlatforms(List<PlatformDTO> platforms) {
        this.platforms = platforms;
    }
}
