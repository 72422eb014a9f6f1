// Stand-in for the game that loads the mod: boots it on the stand-in Minecraft server and client.
package standin;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import dev.latvian.mods.kubejs.KubeJS;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.AllItems;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Boot order, as the game does it: set the loaded mods, config folder and side; construct the mod
 * with its event bus; fire registration (registries, payloads, capabilities, creative tab
 * contents); start a server with one level; register commands; fire the server-started event.
 * Registries are global, so one JVM boots once.
 */
public final class StandInHost {
    private final IEventBus modBus = IEventBus.create();
    public final MinecraftServer server = new MinecraftServer();
    private final Map<ResourceLocation, List<ItemStack>> tabContents = new LinkedHashMap<>();

    private StandInHost(String modClass, Path configDir, Dist dist, Set<String> loadedMods) throws ReflectiveOperationException {
        ModList.get().setLoaded(loadedMods);
        FMLPaths.CONFIGDIR.set(configDir);
        FMLEnvironment.dist = dist;
        // Vanilla content registers first, as the game's own bootstrap does.
        List.of(Blocks.AIR, Items.AIR, Fluids.EMPTY, BlockEntityType.CHEST);
        if (ModList.get().isLoaded("create")) List.of(AllBlocks.DEPOT, AllItems.FILTER);

        Class.forName(modClass).getConstructor(IEventBus.class).newInstance(modBus);
        if (ModList.get().isLoaded("kubejs")) KubeJS.load();
        for (Registry<?> registry : BuiltInRegistries.all()) modBus.post(new RegisterEvent(registry));
        modBus.post(new RegisterPayloadHandlersEvent());
        RegisterCapabilitiesEvent capabilities = new RegisterCapabilitiesEvent();
        capabilities.registerBlockEntity(Capabilities.ItemHandler.BLOCK, BlockEntityType.CHEST, (chest, side) -> chest.items());
        modBus.post(capabilities);
        for (Map.Entry<ResourceLocation, CreativeModeTab> tab : BuiltInRegistries.CREATIVE_MODE_TAB.entrySet()) {
            List<ItemStack> entries = new ArrayList<>(tab.getValue().buildContents());
            modBus.post(new BuildCreativeModeTabContentsEvent(ResourceKey.create(Registries.CREATIVE_MODE_TAB, tab.getKey()), entries));
            tabContents.put(tab.getKey(), entries);
        }

        server.createLevel(Level.OVERWORLD);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
    }

    /** Boots the named @Mod class with the given mods loaded (for example "oc2r", "computercraft", "create", "kubejs"). */
    public static StandInHost boot(String modClass, Path configDir, Dist dist, Set<String> loadedMods) {
        try {
            return new StandInHost(modClass, configDir, dist, loadedMods);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not construct " + modClass, e);
        }
    }

    public ServerLevel overworld() { return server.overworld(); }

    /** The items a creative tab lists, after every mod added its own. */
    public List<ItemStack> tabContents(ResourceLocation tab) { return tabContents.getOrDefault(tab, List.of()); }

    /** One game tick: the server's queued tasks and levels, then the client's tasks. */
    public void tick() {
        server.tickServer();
        Minecraft.getInstance().runTasks();
    }

    public void stop() {
        // Unlike the game, only the stopping event is posted: the server is not halted and its
        // levels stay loaded.
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent());
    }
}
