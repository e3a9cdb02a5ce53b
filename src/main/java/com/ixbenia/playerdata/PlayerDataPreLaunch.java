/*
 * Passes the game directory and shared root to the startup routine before the game launches.
 */
package com.ixbenia.playerdata;

import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;

public final class PlayerDataPreLaunch implements PreLaunchEntrypoint {
    @Override
    public void onPreLaunch() {
        Path gameDir = FabricLoader.getInstance().getGameDir();
        Path shared = PlayerDataKeeperCore.sharedRoot();
        // Pre-launch entrypoints run before the client initializer, so this precedes hook
        // registration.
        PlayerDataKeeperCore.startup(gameDir, shared);
    }
}
