// Stand-in for NeoForge's legacy IEnergyStorage, with the adapters to and from the transfer API.
package net.neoforged.neoforge.energy;

import net.neoforged.neoforge.transfer.energy.EnergyHandler;
import net.neoforged.neoforge.transfer.transaction.SnapshotJournal;
import net.neoforged.neoforge.transfer.transaction.Transaction;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

public interface IEnergyStorage {
    int receiveEnergy(int toReceive, boolean simulate);

    int extractEnergy(int toExtract, boolean simulate);

    int getEnergyStored();

    int getMaxEnergyStored();

    boolean canExtract();

    boolean canReceive();

    static IEnergyStorage of(EnergyHandler handler) {
        return handler instanceof AsEnergyHandler adapter ? adapter.storage() : new OfEnergyHandler(handler);
    }

    /**
     * Each call runs in its own transaction, committed unless it only simulates; equal for the
     * same handler.
     */
    record OfEnergyHandler(EnergyHandler handler) implements IEnergyStorage {
        @Override
        public int receiveEnergy(int toReceive, boolean simulate) {
            try (Transaction transaction = Transaction.open(null)) {
                int inserted = handler.insert(toReceive, transaction);
                if (!simulate) {
                    transaction.commit();
                }
                return inserted;
            }
        }

        @Override
        public int extractEnergy(int toExtract, boolean simulate) {
            try (Transaction transaction = Transaction.open(null)) {
                int extracted = handler.extract(toExtract, transaction);
                if (!simulate) {
                    transaction.commit();
                }
                return extracted;
            }
        }

        @Override
        public int getEnergyStored() {
            return (int) handler.getAmountAsLong();
        }

        @Override
        public int getMaxEnergyStored() {
            return (int) handler.getCapacityAsLong();
        }

        @Override
        public boolean canExtract() {
            return true;
        }

        @Override
        public boolean canReceive() {
            return true;
        }
    }

    /**
     * A legacy storage seen as a handler: what the storage says it would take is moved when the
     * outermost transaction commits.
     */
    record AsEnergyHandler(IEnergyStorage storage) implements EnergyHandler {
        @Override
        public long getAmountAsLong() {
            return storage.getEnergyStored();
        }

        @Override
        public long getCapacityAsLong() {
            return storage.getMaxEnergyStored();
        }

        @Override
        public int insert(int amount, TransactionContext transaction) {
            int accepted = storage.receiveEnergy(amount, true);
            if (accepted > 0) {
                new OnCommit(() -> storage.receiveEnergy(accepted, false)).updateSnapshots(transaction);
            }
            return accepted;
        }

        @Override
        public int extract(int amount, TransactionContext transaction) {
            int offered = storage.extractEnergy(amount, true);
            if (offered > 0) {
                new OnCommit(() -> storage.extractEnergy(offered, false)).updateSnapshots(transaction);
            }
            return offered;
        }
    }

    final class OnCommit extends SnapshotJournal<Runnable> {
        private final Runnable action;

        private OnCommit(Runnable action) {
            this.action = action;
        }

        @Override
        protected Runnable createSnapshot() {
            return action;
        }

        @Override
        protected void revertToSnapshot(Runnable snapshot) {
        }

        @Override
        protected void onRootCommit(Runnable originalState) {
            originalState.run();
        }
    }
}
