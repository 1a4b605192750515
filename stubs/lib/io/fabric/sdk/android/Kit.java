// Stand-in for Fabric (not served): io.fabric.sdk.android.Kit, the base of the kits given to Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit {
}
