/*
 * Holds the two platform flags, messaging and share, and renders them as text through dump.
 */
package com.lanvebex.dspassport.cas.client.registry;

/**
 * The platform configuration.
 */
public class ConfigDTO {

    private boolean messaging;
    private boolean share;

    /**
     * Builds two newline-terminated lines such as "Messaging : true" then "Share : false";
     * PlatformDTO.dump appends this text after the platform's id and name lines.
     */
    public String dump() {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append(String.format("Messaging : %s%s", isMessaging(), "\n"));
        stringBuilder.append(String.format("Share : %s%s", isShare(), "\n"));

        return stringBuilder.toString();
    }

    public boolean isMessaging() {
        return messaging;
    }

    public void setMessaging(boolean messaging) {
        this.messaging = messaging;
    }

    public boolean isShare() {
        return share;
    }

    public void setShare(boolean share) {
        this.share = share;
    }
}
