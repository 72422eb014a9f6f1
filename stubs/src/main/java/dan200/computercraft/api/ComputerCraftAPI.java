// Stand-in for CC: Tweaked's ComputerCraftAPI: resource mounts read from the classpath.
package dan200.computercraft.api;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import dan200.computercraft.api.filesystem.Mount;

import net.minecraft.server.MinecraftServer;

public final class ComputerCraftAPI {
    private ComputerCraftAPI() {}

    /** A read-only mount of {@code data/<namespace>/<subPath>/} in the classpath folder that holds it. */
    public static Mount createResourceMount(MinecraftServer server, String namespace, String subPath) {
        // The server is ignored: CC: Tweaked reads the mount from the server's data pack
        // resources, while this stub reads the context class loader's resources.
        return new ResourceMount("data/" + namespace + "/" + subPath + "/");
    }

    private record ResourceMount(String root) implements Mount {
        private static ClassLoader loader() { return Thread.currentThread().getContextClassLoader(); }

        @Override
        public void list(String path, List<String> contents) throws IOException {
            URL folder = loader().getResource(root + path);
            if (folder == null) throw new FileNotFoundException(path);
            try (Stream<Path> files = Files.list(Path.of(URI.create(folder.toString())))) {
                files.map(file -> file.getFileName().toString()).sorted().forEach(contents::add);
            }
        }

        @Override
        public String readText(String path) throws IOException {
            try (InputStream in = loader().getResourceAsStream(root + path)) {
                if (in == null) throw new FileNotFoundException(path);
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
    }
}
