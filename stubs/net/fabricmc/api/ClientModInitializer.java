// Stand-in for Fabric Loader's ClientModInitializer, which Maven Central does not serve: only the
// member this mod implements. Not part of the mod jar.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
