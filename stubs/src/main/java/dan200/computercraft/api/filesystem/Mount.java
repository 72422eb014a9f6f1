// Stand-in for CC: Tweaked's Mount: a read-only file tree a computer sees; paths are relative to its root.
package dan200.computercraft.api.filesystem;

import java.io.IOException;
import java.util.List;

public interface Mount {
    /** Adds the names of the entries directly in the folder at {@code path} ("" is the root). */
    void list(String path, List<String> contents) throws IOException;

    /** The file's contents as UTF-8 text, as a computer reading it would get them. */
    String readText(String path) throws IOException;
}
