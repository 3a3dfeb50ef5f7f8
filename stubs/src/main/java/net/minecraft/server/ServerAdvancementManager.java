// Stand-in for the game's ServerAdvancementManager: only the members this mod calls, plain state, no game rules.
package net.minecraft.server;

import com.google.gson.JsonParser;
import java.io.Reader;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementTree;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;

// Holds the loaded advancements by id and their tree. reload reads data/<ns>/advancement/**.json
// and hands the parsed map to apply, which (re)builds both.
public class ServerAdvancementManager {
    private static final String FOLDER = "advancement";

    private Map<Identifier, AdvancementHolder> advancements = Map.of();
    private AdvancementTree tree = new AdvancementTree();

    public void reload(ResourceManager manager, ProfilerFiller profiler) {
        Map<Identifier, Advancement> parsed = new LinkedHashMap<>();
        for (Map.Entry<Identifier, Resource> entry : manager.listResources(FOLDER, id -> id.getPath().endsWith(".json")).entrySet()) {
            String path = entry.getKey().getPath();
            Identifier id = Identifier.fromNamespaceAndPath(entry.getKey().getNamespace(),
                    path.substring(FOLDER.length() + 1, path.length() - ".json".length()));
            try (Reader reader = entry.getValue().openAsReader()) {
                parsed.put(id, Advancement.fromJson(JsonParser.parseReader(reader).getAsJsonObject()));
            } catch (Exception exception) {
                System.err.println("Couldn't load advancement " + id + ": " + exception);
            }
        }
        apply(parsed, manager, profiler);
    }

    public void apply(Map<Identifier, Advancement> preparations, ResourceManager manager, ProfilerFiller profiler) {
        Map<Identifier, AdvancementHolder> holders = new LinkedHashMap<>();
        preparations.forEach((id, advancement) -> holders.put(id, new AdvancementHolder(id, advancement)));
        this.advancements = holders;
        // The tree is built without validation or layout here, while the game checks each
        // advancement's criteria and runs the position pass on every displayed root.
        AdvancementTree newTree = new AdvancementTree();
        newTree.addAll(holders.values());
        this.tree = newTree;
    }

    public AdvancementHolder get(Identifier id) {
        return advancements.get(id);
    }

    public AdvancementTree tree() {
        return tree;
    }

    public Collection<AdvancementHolder> getAllAdvancements() {
        return advancements.values();
    }
}
