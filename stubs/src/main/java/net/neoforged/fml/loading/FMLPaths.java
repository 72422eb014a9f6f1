// Stand-in for NeoForge's FMLPaths: the config folder, as the host set it.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR;

    private Path path = Path.of("config");

    public Path get() { return path; }

    public void set(Path path) { this.path = path; }
}
