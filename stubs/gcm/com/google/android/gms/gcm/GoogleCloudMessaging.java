/*
 * Stand-in for the GCM client library, which no registry serves: only the member that the SDK
 * calls. Not the real library.
 */
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {

    /** The scope under which InstanceID issues GCM tokens. */
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
