package com.fentario.OBSDK.Registration;

public class RegistrationService {

    // The SDK's version, the same string as the version in pom.xml.
    private final static String SDK_VERSION = "1.0.0";

    public static String getOutbrainVersion() {
        return SDK_VERSION;
    }
}
