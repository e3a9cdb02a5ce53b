// Launch stand-in, not Fabric Loader or the game: it does their part for this mod and no more. It
// takes --gameDir, calls the preLaunch and then the client entrypoints that fabric.mod.json
// declares, lets the "game" run until a line or the end of standard input, and returns so that the
// JVM exits normally and runs the shutdown hooks. Not part of the mod jar.
package net.fabricmc.loader.launch;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;

public final class LaunchStandIn {
    private LaunchStandIn() {
    }

    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of("");
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--gameDir")) {
                gameDir = Path.of(args[i + 1]);
            }
        }
        FabricLoader.setGameDir(gameDir);

        JsonObject entrypoints;
        try (Reader manifest = new InputStreamReader(LaunchStandIn.class.getClassLoader()
                .getResourceAsStream("fabric.mod.json"), StandardCharsets.UTF_8)) {
            entrypoints = JsonParser.parseReader(manifest).getAsJsonObject()
                    .getAsJsonObject("entrypoints");
        }
        for (JsonElement name : entrypoints.getAsJsonArray("preLaunch")) {
            ((PreLaunchEntrypoint) create(name)).onPreLaunch();
        }
        for (JsonElement name : entrypoints.getAsJsonArray("client")) {
            ((ClientModInitializer) create(name)).onInitializeClient();
        }

        System.out.println("Game running in " + FabricLoader.getInstance().getGameDir() +
                ". Press Enter to quit.");
        new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)).readLine();
        System.out.println("Game quit.");
    }

    private static Object create(JsonElement className) throws Exception {
        return Class.forName(className.getAsString()).getDeclaredConstructor().newInstance();
    }
}
