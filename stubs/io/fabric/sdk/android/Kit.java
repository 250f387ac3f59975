// Stand-in for Fabric's Kit (io.fabric.sdk.android, not served by any registry): a component that
// Fabric.with starts.
package io.fabric.sdk.android;

public abstract class Kit {
}
