// Stand-in for CC: Tweaked's ComputerCraftAPI: resource mounts read from the classpath.
package dan200.computercraft.api;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import dan200.computercraft.api.filesystem.Mount;

import net.minecraft.server.MinecraftServer;

public final class ComputerCraftAPI {
    private ComputerCraftAPI() {}

    /** A read-only mount of {@code data/<namespace>/<subPath>/}, merged over every classpath root that has it. */
    public static Mount createResourceMount(MinecraftServer server, String namespace, String subPath) {
        return new ResourceMount("data/" + namespace + "/" + subPath + "/");
    }

    private record ResourceMount(String root) implements Mount {
        private static ClassLoader loader() { return Thread.currentThread().getContextClassLoader(); }

        @Override
        public void list(String path, List<String> contents) throws IOException {
            Set<String> names = new TreeSet<>();
            for (URL url : Collections.list(loader().getResources(root + path))) {
                if (url.openConnection() instanceof JarURLConnection jar) {
                    try (FileSystem fs = FileSystems.newFileSystem(Path.of(URI.create(jar.getJarFileURL().toString())))) {
                        addNames(fs.getPath(jar.getEntryName()), names);
                    }
                } else {
                    addNames(Path.of(URI.create(url.toString())), names);
                }
            }
            contents.addAll(names);
        }

        private static void addNames(Path folder, Set<String> names) throws IOException {
            try (Stream<Path> files = Files.list(folder)) {
                files.forEach(file -> names.add(file.getFileName().toString()));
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
