package com.callavio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;
import com.callavio.config.ArpgGeneralConfig;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.Launcher;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Starts the mod once through the launcher and runs typed lines, returning what was sent back as text. */
public final class TestGame {
    private TestGame() {
    }

    public static ServerPlayer player() {
        try {
            return Launcher.start();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** Runs a line as the joined player; returns the rendered messages it was sent, one a line. */
    public static String run(String line) {
        ServerPlayer player = player();
        player.getReceivedMessages().clear();
        Launcher.runCommand(line);
        return text(player);
    }

    /** Runs a line from the server console; returns what the console printed. */
    public static String console(String line) {
        player();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream previous = System.out;
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            Launcher.server().getCommands().performPrefixedCommand(Launcher.server().createCommandSourceStack(), line);
        } finally {
            System.setOut(previous);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    public static String text(ServerPlayer player) {
        return player.getReceivedMessages().stream().map(Component::getString).collect(Collectors.joining("\n"));
    }

    /** Writes runeforged-general.json (null: deletes it, so defaults are written) and loads it through the mod. */
    public static void generalConfig(String json) {
        Path file = FabricLoader.getInstance().getConfigDir().resolve("runeforged-general.json");
        try {
            Files.createDirectories(file.getParent());
            if (json == null) {
                Files.deleteIfExists(file);
            } else {
                Files.writeString(file, json);
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        ArpgGeneralConfig.load();
    }
}
