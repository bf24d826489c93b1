// Stand-in for NeoForge's Capabilities: the capabilities this project uses. The legacy energy
// capability and the transfer one answer for each other, so older and newer blocks see each
// other.
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.Direction;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.access.ItemAccess;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.item.ItemResource;

public final class Capabilities {
    private Capabilities() {
    }

    public static final class Item {
        public static final BlockCapability<ResourceHandler<ItemResource>, Direction> BLOCK = BlockCapability.create("item_handler");

        private Item() {
        }
    }

    public static final class Fluid {
        public static final BlockCapability<ResourceHandler<FluidResource>, Direction> BLOCK = BlockCapability.create("fluid_handler");
        public static final ItemCapability<ResourceHandler<FluidResource>, ItemAccess> ITEM = ItemCapability.create("fluid_handler");

        private Fluid() {
        }
    }

    public static final class Energy {
        public static final BlockCapability<EnergyHandler, Direction> BLOCK = BlockCapability.create("energy_handler");

        static {
            BLOCK.answerFor(EnergyStorage.BLOCK, IEnergyStorage.AsEnergyHandler::new);
        }

        private Energy() {
        }
    }

    public static final class EnergyStorage {
        public static final BlockCapability<IEnergyStorage, Direction> BLOCK = BlockCapability.create("energy");

        static {
            BLOCK.answerFor(Energy.BLOCK, IEnergyStorage::of);
        }

        private EnergyStorage() {
        }
    }
}
