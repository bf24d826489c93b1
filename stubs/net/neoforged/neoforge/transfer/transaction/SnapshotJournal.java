// Stand-in for NeoForge's SnapshotJournal: takes one snapshot per transaction before the first
// change, so an abort can restore it.
package net.neoforged.neoforge.transfer.transaction;

public abstract class SnapshotJournal<T> {
    protected abstract T createSnapshot();

    protected abstract void revertToSnapshot(T snapshot);

    protected void onRootCommit(T originalState) {
    }

    public void updateSnapshots(TransactionContext transaction) {
        Transaction current = (Transaction) transaction;
        if (!current.hasSnapshot(this)) {
            current.addSnapshot(this, createSnapshot());
        }
    }

    @SuppressWarnings("unchecked")
    void revert(Object snapshot) {
        revertToSnapshot((T) snapshot);
    }

    @SuppressWarnings("unchecked")
    void rootCommit(Object snapshot) {
        onRootCommit((T) snapshot);
    }
}
