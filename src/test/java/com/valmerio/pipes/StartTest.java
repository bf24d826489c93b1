/*
 * Boots the mod on its own GameHost and checks what registration produced. It checks the count and
 * order of the mod's blocks, items, block entity types, menus, sounds and creative tab. It also
 * checks the common config, the serverbound payload, a screen for each menu type and the pipe
 * renderer. A second test places pipes and checks that each exposes only the item, fluid or energy
 * capability its kind carries.
 */
package com.valmerio.pipes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valmerio.pipes.blockentity.PipeBlockEntity;
import com.valmerio.pipes.network.SetEmeraldFluidFilterPayload;
import com.valmerio.pipes.pipe.PipeDefinition;
import com.valmerio.pipes.registry.ModBlockEntities;
import com.valmerio.pipes.registry.ModBlocks;
import com.valmerio.pipes.registry.ModMenuTypes;

import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.Test;

import standin.GameHost;

class StartTest {
    /**
     * This class calls GameHost.boot itself rather than reading Scenes.HOST.
     */
    private static final GameHost HOST = GameHost.boot(ValmeRioPipesMod.class);

    /**
     * Keeps only ids in the valmerio_pipes namespace and returns their paths in the order the
     * registry's key set iterates. The ordered list comparisons below depend on that order.
     */
    private static List<String> modIds(Registry<?> registry) {
        return registry.entries().keySet().stream()
                .filter(id -> id.getNamespace().equals("valmerio_pipes"))
                .map(Identifier::getPath)
                .toList();
    }

    @Test
    void everyRegistryHoldsTheModEntries() {
        List<String> pipeIds = Arrays.stream(PipeDefinition.values()).map(PipeDefinition::id).toList();
        List<String> debugIds = List.of("debug_energy_source", "debug_energy_sink", "debug_water_source", "debug_water_sink");
        List<String> blocks = modIds(BuiltInRegistries.BLOCK);
        // The item count of 33 is these 29 blocks plus the four tools checked below, which fits
        // one block item per block.
        assertEquals(29, blocks.size());
        // Filtering the blocks down to pipe ids and comparing the result with the enum's list
        // checks that each pipe is registered once, in enum order.
        assertEquals(pipeIds, blocks.stream().filter(pipeIds::contains).toList());
        assertTrue(blocks.containsAll(debugIds));

        List<String> items = modIds(BuiltInRegistries.ITEM);
        assertEquals(33, items.size());
        assertTrue(items.containsAll(pipeIds) && items.containsAll(debugIds));
        assertTrue(items.containsAll(List.of("pipe_wrench", "pipe_planner", "pipe_sealant", "flux_coil")));

        // There are exactly two block entity types, in this order: one shared by every pipe and
        // one for the four debug blocks.
        assertEquals(List.of("pipe", "debug_capability"), modIds(BuiltInRegistries.BLOCK_ENTITY_TYPE));
        assertEquals(4, modIds(BuiltInRegistries.MENU).size());
        assertEquals(7, modIds(BuiltInRegistries.SOUND_EVENT).size());
        assertEquals(List.of("main"), modIds(BuiltInRegistries.CREATIVE_MODE_TAB));
        assertTrue(HOST.container.configs().containsKey(ModConfig.Type.COMMON));
        assertTrue(PayloadRegistrar.SERVERBOUND.containsKey(SetEmeraldFluidFilterPayload.TYPE));
        // The client side: a screen per menu type and the pipe renderer.
        for (MenuType<?> type : List.of(ModMenuTypes.WOODEN_PIPE.get(), ModMenuTypes.DIAMOND_PIPE.get(),
                ModMenuTypes.EMERALD_ITEM_PIPE.get(), ModMenuTypes.EMERALD_FLUID_PIPE.get())) {
            assertTrue(MenuScreens.has(type));
        }
        assertNotNull(BlockEntityRenderers.get(ModBlockEntities.PIPE.get()));
    }

    @Test
    void placedPipesAnswerTheCapabilitiesOfWhatTheyCarry() {
        BlockPos itemPipe = new BlockPos(0, 1, 10);
        BlockPos freightPipe = new BlockPos(0, 1, 20);
        HOST.place(itemPipe, ModBlocks.pipe(PipeDefinition.STONE_ITEM));
        HOST.place(freightPipe, ModBlocks.pipe(PipeDefinition.FREIGHT));
        assertTrue(HOST.blockEntity(itemPipe) instanceof PipeBlockEntity);

        // The stone item pipe answers only the item capability; fluid and energy give null.
        assertNotNull(HOST.level.getCapability(Capabilities.Item.BLOCK, itemPipe, Direction.NORTH));
        assertNull(HOST.level.getCapability(Capabilities.Fluid.BLOCK, itemPipe, Direction.NORTH));
        assertNull(HOST.level.getCapability(Capabilities.Energy.BLOCK, itemPipe, Direction.NORTH));
        // The freight pipe answers all three capabilities on the same face.
        assertNotNull(HOST.level.getCapability(Capabilities.Item.BLOCK, freightPipe, Direction.UP));
        assertNotNull(HOST.level.getCapability(Capabilities.Fluid.BLOCK, freightPipe, Direction.UP));
        assertNotNull(HOST.level.getCapability(Capabilities.Energy.BLOCK, freightPipe, Direction.UP));
    }
}
