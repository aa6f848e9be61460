/*
 * Mutable record filled in stages. The user alias and the device's default time zone are fixed in
 * the constructor, and the device id, registration id, app id and disabled state are set
 * afterwards. appId and disabledReason have setters but no getters here.
 */
package com.ea.eadp.pushnotification.models;

import java.util.TimeZone;

/**
 * The registration document of a device, sent to the push server as JSON (field names as keys).
 */
public class PushNotificationConfig
{
    /**
     * Set only in the constructor and never reassigned, so a config belongs to one user alias for
     * its whole life.
     */
    private String userAlias;
    private String deviceIdentifier;
    private String registrationIdentifier;
    private String appId;
    /**
     * Taken once from TimeZone.getDefault when the config is built. A later change of the device's
     * zone does not reach an existing config.
     */
    private TimeZone timeZone;
    /**
     * False by default, so a new config counts as enabled until setDisabled(true) is called.
     */
    private boolean disabled;
    /**
     * Null until set; nothing shown clears it when the config is enabled again.
     */
    private String disabledReason;

    public PushNotificationConfig(String userAlias)
    {
        this.userAlias = userAlias;
        this.timeZone = TimeZone.getDefault();
    }

    public String getUserAlias()
    {
        return userAlias;
    }

    public String getDeviceIdentifier()
    {
        return deviceIdentifier;
    }

    public void setDeviceIdentifier(String deviceIdentifier)
    {
        this.deviceIdentifier = deviceIdentifier;
    }

    public String getRegistrationIdentifier()
    {
        return registrationIdentifier;
    }

    public void setRegistrationIdentifier(String registrationIdentifier)
    {
        this.registrationIdentifier = registrationIdentifier;
    }

    public void setAppId(String appId)
    {
        this.appId = appId;
    }

    public boolean isDisabled()
    {
        return disabled;
    }

    public void setDisabled(boolean disabled)
    {
        this.disabled = disabled;
    }

    public void setDisabledReason(String disabledReason)
    {
        this.disabledReason = disabledReason;
    }
}
