package com.ea.eadp.pushnotification.forwarding;

/**
 * Empty placeholder class.
 */
public final class PushReservedMarkerOne
{
}
