// Stand-in helper (not a game class): a ResourceManager over the data/ or assets/ files found on the class path.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;

// Ids are "namespace:path" for the file <root>/<namespace>/<path>; each class-path entry holding
// the root folder counts as one pack, in class-path order.
public class SimpleResourceManager implements ResourceManager {
    private final Map<Identifier, List<Resource>> resources = new TreeMap<>((a, b) -> a.toString().compareTo(b.toString()));

    public void add(Identifier id, Resource resource) {
        resources.computeIfAbsent(id, key -> new ArrayList<>()).add(resource);
    }

    public static SimpleResourceManager fromClassPath(ClassLoader loader, String root) throws IOException {
        SimpleResourceManager manager = new SimpleResourceManager();
        Enumeration<URL> roots = loader.getResources(root);
        while (roots.hasMoreElements()) {
            URL url = roots.nextElement();
            Path rootPath = toPath(url);
            if (rootPath != null) {
                manager.addTree(url.toString(), rootPath);
            }
        }
        return manager;
    }

    private static Path toPath(URL url) throws IOException {
        try {
            URI uri = url.toURI();
            if ("jar".equals(uri.getScheme())) {
                FileSystem fileSystem;
                try {
                    fileSystem = FileSystems.newFileSystem(uri, Map.of());
                } catch (FileSystemAlreadyExistsException exception) {
                    fileSystem = FileSystems.getFileSystem(uri);
                }
                return fileSystem.provider().getPath(uri);
            }
            return Path.of(uri);
        } catch (Exception exception) {
            throw new IOException("Cannot read resources at " + url, exception);
        }
    }

    private void addTree(String packId, Path rootPath) throws IOException {
        try (Stream<Path> files = Files.walk(rootPath)) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                Path relative = rootPath.relativize(file);
                if (relative.getNameCount() < 2) {
                    continue;
                }
                String namespace = relative.getName(0).toString();
                String path = relative.subpath(1, relative.getNameCount()).toString().replace('\\', '/');
                add(Identifier.fromNamespaceAndPath(namespace, path), new Resource(packId, () -> Files.newInputStream(file)));
            }
        }
    }

    @Override
    public List<Resource> getResourceStack(Identifier id) {
        return List.copyOf(resources.getOrDefault(id, List.of()));
    }

    @Override
    public Map<Identifier, Resource> listResources(String folder, Predicate<Identifier> filter) {
        Map<Identifier, Resource> found = new TreeMap<>((a, b) -> a.toString().compareTo(b.toString()));
        String prefix = folder.endsWith("/") ? folder : folder + "/";
        for (Map.Entry<Identifier, List<Resource>> entry : resources.entrySet()) {
            Identifier id = entry.getKey();
            if (id.getPath().startsWith(prefix) && filter.test(id)) {
                found.put(id, entry.getValue().getLast());
            }
        }
        return found;
    }
}
