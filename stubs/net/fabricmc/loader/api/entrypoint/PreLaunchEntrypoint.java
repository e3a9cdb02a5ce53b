// Stand-in for Fabric Loader's PreLaunchEntrypoint, which Maven Central does not serve: only the
// member this mod implements. Not part of the mod jar.
package net.fabricmc.loader.api.entrypoint;

public interface PreLaunchEntrypoint {
    void onPreLaunch();
}
