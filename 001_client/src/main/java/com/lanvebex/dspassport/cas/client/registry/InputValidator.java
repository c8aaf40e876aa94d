package com.lanvebex.dspassport.cas.client.registry;

import com.lanvebex.dspassport.cas.client.registry.exceptions.InputException;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <h1>InputValidator</h1>
 * Checks the presence of the mandatory inputs of the API public methods.
 * A check operation succeeds if it returns normally, otherwise an InputException is thrown.
 */
final class InputValidator {
    private static final Logger LOG = LoggerFactory.getLogger(InputValidator.class);

    private InputValidator(){}

    /**
     * This method validates that the input are not null or empty.
     * @param user          Mandatory. End user initiating the request.
     * @param ticket       Mandatory. Service token for the END USER
     *
     * @throws  InputException if user or ticket is null or empty
     */
    static void check(String user, String ticket) throws InputException {
        LOG.trace("Checking input mandatory field (user, ticket) for retrieve services from 3DCompass");
        boolean isInputValid = true;

        if (null == user || 0 == user.trim().length()) {
            isInputValid = false;
            LOG.error("Mandatory input user is null or empty");
        }
        if (null == ticket || 0 == ticket.trim().length()) {
            isInputValid = false;
            LOG.error("Mandatory input ticket is null or empty");
        }

        if (!isInputValid) {
            // a given ticket is a credential: only its absence is told
            String exceptionMessage = String.format("Missing mandatory input, operation aborted %s Reason :%s user: %s %s ticket: %s", "\n", "\n",  user, "\n",   (null == ticket || 0 == ticket.trim().length()) ? ticket : "(given)");
            LOG.error(exceptionMessage);
            throw new InputException(exceptionMessage);

        } else {

            LOG.trace("Input check successful.");
        }
    }

    /**
     * This method validates that the inputs are not null or empty.
     * @param  elements a list of elements to check if is empty or null
     * @throws InputException  is thrown if the any element if empty or null
     */
    static void check(List<String> elements) throws InputException {
        LOG.trace("Checking input String are not null or empty");
        boolean isInputValid = true;
        for(int i=0; i < elements.size(); i++){
            String element = elements.get(i);
            if (null == element || element.trim().isEmpty()) {
                isInputValid = false;
                LOG.error("Null or empty element Found at position: {}", i);
            }
        }
        if (!isInputValid) {
            String exceptionMessage =  "Input contain null or empty string";
            LOG.error(exceptionMessage);
            throw new InputException(exceptionMessage);
        }else{
            LOG.trace("Input check successful.");
        }
    }

    /**
     * This method validate that the input has not a null or empty platforms list or its response code equals a value different than 0.
     * @param platformsDTO an object of the relative class type that provides the input information
     * @throws InputException is thrown when the platformsDTO is null or empty or its response code is different than 0
     */
    static void check(PlatformsDTO platformsDTO) throws InputException {
        String exceptionMessage;
        LOG.trace("Checking input platformsDTO is valid");
        if (null != platformsDTO) {
            int responseCode = platformsDTO.getCode();
            if (0 == responseCode) {
                if (null == platformsDTO.getPlatforms() || platformsDTO.getPlatforms().isEmpty()) {
                    exceptionMessage = "Input platformsDTO is invalid because platforms is null or empty";
                    LOG.error(exceptionMessage);
                    throw new InputException(exceptionMessage);
                } else {
                    LOG.trace("Input platformsDTO is valid");
                    LOG.trace("Input check successful.");
                }
            } else {
                exceptionMessage = String.format("Input platformsDTO is invalid because response code is : %s", responseCode);
                LOG.error(exceptionMessage);
                throw new InputException(exceptionMessage);
            }

        } else {
            exceptionMessage = String.format("Input platformsDTO is invalid because platformsDTO is null");
            LOG.error(exceptionMessage);
            throw new InputException(exceptionMessage);
        }
    }

}
