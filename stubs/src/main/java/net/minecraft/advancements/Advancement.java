// Stand-in for the game's Advancement: only the members this mod calls, plain state, no game rules.
package net.minecraft.advancements;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

// An advancement is its parent, its display and the names of its criteria; criterion triggers are
// not modelled (the mod awards criteria by name).
public record Advancement(Optional<Identifier> parent, Optional<DisplayInfo> display, Set<String> criteria) {
    public Advancement {
        criteria = Set.copyOf(criteria);
    }

    /** Reads the parts the stand-ins use from an advancement JSON file. */
    public static Advancement fromJson(JsonObject json) {
        Optional<Identifier> parent = json.has("parent")
                ? Optional.of(Identifier.parse(json.get("parent").getAsString()))
                : Optional.empty();
        Optional<DisplayInfo> display = Optional.empty();
        if (json.has("display") && json.get("display").isJsonObject()) {
            JsonObject object = json.getAsJsonObject("display");
            display = Optional.of(new DisplayInfo(
                    text(object.get("title")),
                    text(object.get("description")),
                    AdvancementType.byName(object.has("frame") ? object.get("frame").getAsString() : "task"),
                    !object.has("show_toast") || object.get("show_toast").getAsBoolean(),
                    !object.has("announce_to_chat") || object.get("announce_to_chat").getAsBoolean(),
                    object.has("hidden") && object.get("hidden").getAsBoolean()));
        }
        Set<String> criteria = new LinkedHashSet<>();
        if (json.has("criteria") && json.get("criteria").isJsonObject()) {
            criteria.addAll(json.getAsJsonObject("criteria").keySet());
        }
        return new Advancement(parent, display, criteria);
    }

    // A text component is a plain string, or an object with "translate" (and "fallback") or "text".
    private static Component text(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return Component.empty();
        }
        if (element.isJsonPrimitive()) {
            return Component.literal(element.getAsString());
        }
        JsonObject object = element.getAsJsonObject();
        if (object.has("translate")) {
            String key = object.get("translate").getAsString();
            return object.has("fallback")
                    ? Component.translatableWithFallback(key, object.get("fallback").getAsString())
                    : Component.translatable(key);
        }
        return Component.literal(object.has("text") ? object.get("text").getAsString() : "");
    }
}
