package com.google.firebase.remoteconfig;

/**
 * Stand-in for a Firebase Remote Config value: getSource() tells where the value comes from
 * (FirebaseRemoteConfig.VALUE_SOURCE_STATIC, VALUE_SOURCE_DEFAULT or VALUE_SOURCE_REMOTE), asString() is the value
 * as a string.
 */
public interface FirebaseRemoteConfigValue
{
    int getSource();

    String asString();
}
