// Stand-in for the game's ProfilerFiller: profiling sections (this stand-in records nothing).
package net.minecraft.util.profiling;

public interface ProfilerFiller {
    ProfilerFiller EMPTY = new ProfilerFiller() {
    };
}
