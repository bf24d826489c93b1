/*
 * Builds one COMMON config spec with two sections, one for Create stress-to-FE conversion and one
 * for teleport pipes, and exposes each setting as a static handle. The static initializer assigns
 * every handle before SPEC is built, so all handles exist once the class loads. Their values come
 * from the config file only after register hands SPEC to the mod container.
 */
package com.valmerio.pipes.config;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public final class ModConfigs {
    static {
        // Each push opens a named section that nests the following keys under it; every push needs
        // its pop before build, or later keys land in the wrong section.
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();

        builder.push("createCompat");
        ROTARY_DYNAMO_STRESS_IMPACT = builder
                .comment("SU load consumed by each Rotary Dynamo Pipe while running. Default 32 lets one small Create water wheel drive one adapter.")
                .defineInRange("rotaryDynamoStressImpact", 32, 1, 16_384);
        // Going by these descriptions, the defaults give 32 SU × 4 FE = 128 FE/t per dynamo, well
        // under the 4,096 FE/t cap below.
        ROTARY_DYNAMO_FE_PER_SU = builder
                .comment("FE generated per tick for each consumed SU.")
                .defineInRange("rotaryDynamoFePerSu", 4, 1, 1_024);
        ROTARY_DYNAMO_MAX_FE_PER_TICK = builder
                .comment("Hard FE/t generation cap for one Rotary Dynamo Pipe.")
                .defineInRange("rotaryDynamoMaxFePerTick", 4_096, 1, 1_000_000);
        ROTARY_DYNAMO_BUFFER = builder
                .comment("Internal FE buffer for one Rotary Dynamo Pipe.")
                .defineInRange("rotaryDynamoBuffer", 16_000, 1, 10_000_000);
        builder.pop();

        builder.push("teleportPipes");
        // Defaults to false, so teleport pipes stay off until a config file turns them on.
        TELEPORT_PIPES_ENABLED = builder
                .comment("Enables cross-dimensional Teleport Pipes. Both endpoint chunks must already be loaded.")
                .define("teleportPipesEnabled", false);
        // Frequencies run from 0 up to this value; the default allows 0 to 9,999.
        TELEPORT_MAX_FREQUENCY = builder
                .comment("Highest selectable Teleport Pipe frequency.")
                .defineInRange("teleportMaxFrequency", 9_999, 0, 1_000_000);
        TELEPORT_ITEM_RATE = builder
                .comment("Maximum item stacks teleported per tick by one Teleport Item Pipe.")
                .defineInRange("teleportItemRate", 1, 1, 64);
        TELEPORT_FLUID_RATE = builder
                .comment("Maximum millibuckets teleported per tick by one Teleport Fluid Pipe.")
                .defineInRange("teleportFluidRate", 1_000, 1, 1_000_000);
        TELEPORT_ENERGY_RATE = builder
                .comment("Maximum FE teleported per tick by one Teleport Energy Pipe.")
                .defineInRange("teleportEnergyRate", 4_000, 1, 1_000_000);
        builder.pop();

        // Must run after every define so SPEC contains all keys; the handles are bound to this
        // spec.
        SPEC = builder.build();
    }

    public static final ModConfigSpec SPEC;

    public static final ModConfigSpec.IntValue ROTARY_DYNAMO_STRESS_IMPACT;
    public static final ModConfigSpec.IntValue ROTARY_DYNAMO_FE_PER_SU;
    public static final ModConfigSpec.IntValue ROTARY_DYNAMO_MAX_FE_PER_TICK;
    public static final ModConfigSpec.IntValue ROTARY_DYNAMO_BUFFER;
    public static final ModConfigSpec.BooleanValue TELEPORT_PIPES_ENABLED;
    public static final ModConfigSpec.IntValue TELEPORT_MAX_FREQUENCY;
    public static final ModConfigSpec.IntValue TELEPORT_ITEM_RATE;
    public static final ModConfigSpec.IntValue TELEPORT_FLUID_RATE;
    public static final ModConfigSpec.IntValue TELEPORT_ENERGY_RATE;

    private ModConfigs() {
    }

    /**
     * COMMON type means the same spec is registered for both client and dedicated server.
     */
    public static void register(ModContainer modContainer) {
        modContainer.registerConfig(ModConfig.Type.COMMON, SPEC);
    }
}
