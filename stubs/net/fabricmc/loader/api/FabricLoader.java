// Stand-in for Fabric Loader's FabricLoader, which Maven Central does not serve: only the members
// this mod calls, plus the setter the launch stand-in uses. Not part of the mod jar.
package net.fabricmc.loader.api;

import java.nio.file.Path;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private static volatile Path gameDir = Path.of("").toAbsolutePath();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /** Called by the launch stand-in with the game's --gameDir. */
    public static void setGameDir(Path directory) {
        gameDir = directory.toAbsolutePath().normalize();
    }

    public Path getGameDir() {
        return gameDir;
    }
}
