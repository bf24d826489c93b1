/*
 * Lists each pipe kind as an id string paired with a transport type and a material, and answers
 * capability and connection questions by delegating to those two values. Transport support comes
 * from PipeTransportType, so FREIGHT reports items, fluid and energy. Material checks compare
 * against PipeMaterial constants or use its wooden flag. The two connection rules compare a pair
 * of definitions and return true only for specific pairings within the same transport type.
 */
package com.valmerio.pipes.pipe;

import java.util.Locale;

public enum PipeDefinition {
    WOODEN_ITEM("wooden_item_pipe", PipeTransportType.ITEM, PipeMaterial.WOODEN),
    COBBLESTONE_ITEM("cobblestone_item_pipe", PipeTransportType.ITEM, PipeMaterial.COBBLESTONE),
    STONE_ITEM("stone_item_pipe", PipeTransportType.ITEM, PipeMaterial.STONE),
    SANDSTONE_ITEM("sandstone_item_pipe", PipeTransportType.ITEM, PipeMaterial.SANDSTONE),
    IRON_ITEM("iron_item_pipe", PipeTransportType.ITEM, PipeMaterial.IRON),
    GOLD_ITEM("gold_item_pipe", PipeTransportType.ITEM, PipeMaterial.GOLD),
    DIAMOND_ITEM("diamond_item_pipe", PipeTransportType.ITEM, PipeMaterial.DIAMOND),
    EMERALD_ITEM("emerald_item_pipe", PipeTransportType.ITEM, PipeMaterial.EMERALD),
    OBSIDIAN_ITEM("obsidian_item_pipe", PipeTransportType.ITEM, PipeMaterial.OBSIDIAN),
    VOID_ITEM("void_item_pipe", PipeTransportType.ITEM, PipeMaterial.VOID),
    WOODEN_FLUID("wooden_fluid_pipe", PipeTransportType.FLUID, PipeMaterial.WOODEN),
    COBBLESTONE_FLUID("cobblestone_fluid_pipe", PipeTransportType.FLUID, PipeMaterial.COBBLESTONE),
    STONE_FLUID("stone_fluid_pipe", PipeTransportType.FLUID, PipeMaterial.STONE),
    SANDSTONE_FLUID("sandstone_fluid_pipe", PipeTransportType.FLUID, PipeMaterial.SANDSTONE),
    IRON_FLUID("iron_fluid_pipe", PipeTransportType.FLUID, PipeMaterial.IRON),
    GOLD_FLUID("gold_fluid_pipe", PipeTransportType.FLUID, PipeMaterial.GOLD),
    EMERALD_FLUID("emerald_fluid_pipe", PipeTransportType.FLUID, PipeMaterial.EMERALD),
    VOID_FLUID("void_fluid_pipe", PipeTransportType.FLUID, PipeMaterial.VOID),
    WOODEN_ENERGY("wooden_energy_pipe", PipeTransportType.ENERGY, PipeMaterial.WOODEN),
    COBBLESTONE_ENERGY("cobblestone_energy_pipe", PipeTransportType.ENERGY, PipeMaterial.COBBLESTONE),
    STONE_ENERGY("stone_energy_pipe", PipeTransportType.ENERGY, PipeMaterial.STONE),
    IRON_ENERGY("iron_energy_pipe", PipeTransportType.ENERGY, PipeMaterial.IRON),
    GOLD_ENERGY("gold_energy_pipe", PipeTransportType.ENERGY, PipeMaterial.GOLD),
    DIAMOND_ENERGY("diamond_energy_pipe", PipeTransportType.ENERGY, PipeMaterial.DIAMOND),
    /**
     * This is the only entry with the FREIGHT transport type and the only one using the FREIGHT
     * material.
     */
    FREIGHT("freight_pipe", PipeTransportType.FREIGHT, PipeMaterial.FREIGHT);

    private final String id;
    private final PipeTransportType transportType;
    private final PipeMaterial material;

    PipeDefinition(String id, PipeTransportType transportType, PipeMaterial material) {
        this.id = id;
        this.transportType = transportType;
        this.material = material;
    }

    public String id() {
        return id;
    }

    public PipeTransportType transportType() {
        return transportType;
    }

    public PipeMaterial material() {
        return material;
    }

    public boolean isFreight() {
        return transportType == PipeTransportType.FREIGHT;
    }

    public boolean supportsItems() {
        // Delegates to the transport type, so both ITEM and FREIGHT definitions answer true.
        return transportType.supportsItems();
    }

    public boolean supportsFluid() {
        return transportType.supportsFluid();
    }

    public boolean supportsEnergy() {
        return transportType.supportsEnergy();
    }

    public boolean isWooden() {
        // Uses the material's wooden flag rather than comparing with WOODEN; in PipeMaterial only
        // WOODEN sets that flag.
        return material.isWooden();
    }

    public boolean isSandstone() {
        return material == PipeMaterial.SANDSTONE;
    }

    public boolean isIron() {
        return material == PipeMaterial.IRON;
    }

    public boolean isGold() {
        return material == PipeMaterial.GOLD;
    }

    public boolean isDiamond() {
        return material == PipeMaterial.DIAMOND;
    }

    public boolean isEmerald() {
        return material == PipeMaterial.EMERALD;
    }

    public boolean isObsidian() {
        return material == PipeMaterial.OBSIDIAN;
    }

    public boolean isVoid() {
        return material == PipeMaterial.VOID;
    }

    public boolean disconnectsCobbleStone(PipeDefinition other) {
        // Energy pipes never disconnect this way, even for a cobblestone and stone pair.
        boolean sameFamily = transportType == other.transportType && transportType != PipeTransportType.ENERGY;
        if (!sameFamily) return false;
        // True only for a cobblestone and stone pairing in either order: COBBLESTONE_ITEM against
        // STONE_ITEM gives true, while COBBLESTONE_ITEM against COBBLESTONE_ITEM gives false.
        return material == PipeMaterial.COBBLESTONE && other.material == PipeMaterial.STONE
                || material == PipeMaterial.STONE && other.material == PipeMaterial.COBBLESTONE;
    }

    public boolean blocksSelfMaterialConnection(PipeDefinition other) {
        // Pipes of different transport types never match here.
        if (transportType != other.transportType) return false;
        // True when both sides are void or both are obsidian: VOID_ITEM against VOID_ITEM gives
        // true, while VOID_ITEM against VOID_FLUID already stops at the transport check.
        return material == PipeMaterial.VOID && other.material == PipeMaterial.VOID
                || material == PipeMaterial.OBSIDIAN && other.material == PipeMaterial.OBSIDIAN;
    }

    @Override
    public String toString() {
        // Locale.ROOT keeps the lowercasing independent of the default locale, so ids such as
        // "iron_item_pipe" come back unchanged.
        return id.toLowerCase(Locale.ROOT);
    }
}
