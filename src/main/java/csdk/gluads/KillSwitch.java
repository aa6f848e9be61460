/*
 * Three public futures, one per SDK, that callers check or wait on to learn whether that SDK may
 * run.
 */
package csdk.gluads;

import java.util.concurrent.Future;

/**
 * The start-up future of each ad SDK: done normally once it started, failed when it is off.
 */
public class KillSwitch {
    public Future<?> appLovinEnabled;
    public Future<?> ironSourceEnabled;
    public Future<?> tapjoyEnabled;
}
