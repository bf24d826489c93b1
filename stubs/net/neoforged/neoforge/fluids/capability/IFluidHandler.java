// Stand-in for NeoForge's legacy IFluidHandler, with the adapter over the transfer API.
package net.neoforged.neoforge.fluids.capability;

import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

public interface IFluidHandler {
    int getTanks();

    FluidStack getFluidInTank(int tank);

    int getTankCapacity(int tank);

    int fill(FluidStack resource, FluidAction action);

    FluidStack drain(FluidStack resource, FluidAction action);

    FluidStack drain(int maxDrain, FluidAction action);

    static IFluidHandler of(ResourceHandler<FluidResource> handler) {
        return new OfResources(handler);
    }

    enum FluidAction {
        EXECUTE,
        SIMULATE;

        public boolean execute() {
            return this == EXECUTE;
        }

        public boolean simulate() {
            return this == SIMULATE;
        }
    }

    /**
     * Each call runs in its own transaction, committed only when it executes; equal for the same
     * handler.
     */
    record OfResources(ResourceHandler<FluidResource> handler) implements IFluidHandler {
        @Override
        public int getTanks() {
            return handler.size();
        }

        @Override
        public FluidStack getFluidInTank(int tank) {
            return handler.getResource(tank).toStack((int) handler.getAmountAsLong(tank));
        }

        @Override
        public int getTankCapacity(int tank) {
            return (int) handler.getCapacityAsLong(tank, handler.getResource(tank));
        }

        @Override
        public int fill(FluidStack resource, FluidAction action) {
            if (resource.isEmpty()) {
                return 0;
            }
            try (Transaction transaction = Transaction.open(null)) {
                int filled = 0;
                for (int index = 0; index < handler.size() && filled < resource.getAmount(); index++) {
                    filled += handler.insert(index, FluidResource.of(resource), resource.getAmount() - filled, transaction);
                }
                if (action.execute()) {
                    transaction.commit();
                }
                return filled;
            }
        }

        @Override
        public FluidStack drain(FluidStack resource, FluidAction action) {
            if (resource.isEmpty()) {
                return FluidStack.EMPTY;
            }
            try (Transaction transaction = Transaction.open(null)) {
                int drained = 0;
                for (int index = 0; index < handler.size() && drained < resource.getAmount(); index++) {
                    drained += handler.extract(index, FluidResource.of(resource), resource.getAmount() - drained, transaction);
                }
                if (action.execute()) {
                    transaction.commit();
                }
                return resource.copyWithAmount(drained);
            }
        }

        @Override
        public FluidStack drain(int maxDrain, FluidAction action) {
            for (int index = 0; index < handler.size(); index++) {
                FluidResource resource = handler.getResource(index);
                if (!resource.isEmpty() && handler.getAmountAsLong(index) > 0) {
                    return drain(resource.toStack(maxDrain), action);
                }
            }
            return FluidStack.EMPTY;
        }
    }
}
