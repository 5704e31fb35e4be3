package elteto.nest.shotcrete;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Runs the stand-in server in a folder of its own, with the plug-in loaded by its plugin.yml. */
abstract class ServerHarness {

    static final String MARK = " [shotcrete_protected]";

    @TempDir
    Path folder;
    StandInServer server;
    private final Locale jvmLocale = Locale.getDefault();

    @BeforeEach
    void englishJvm() {
        Locale.setDefault(Locale.ENGLISH);
    }

    @AfterEach
    void restoreJvm() {
        Locale.setDefault(jvmLocale);
    }

    /** The plug-in comes from the build's classes folder, as the start command takes it from the jar. */
    void start(boolean folia, String... lines) throws IOException {
        server = new StandInServer(folder.toFile(), folia);
        server.load(new File("target/classes"));
        run(lines);
    }

    void restart(String... lines) throws IOException {
        server.stop();
        start(server.folia, lines);
    }

    void run(String... lines) {
        for (String line : lines) {
            server.console(line);
        }
    }

    String last() {
        return server.lines.get(server.lines.size() - 1);
    }

    /** What the console's "block X Y Z" prints: the coordinates, the type and the metadata keys. */
    String look(String coordinates) {
        return server.world.at(coordinates.split(" "), 0).toString();
    }

    Path data(String file) {
        return folder.resolve("plugins/Shotcrete/" + file);
    }

    void write(String file, String text) throws IOException {
        Files.createDirectories(data(file).getParent());
        Files.writeString(data(file), text);
    }
}
