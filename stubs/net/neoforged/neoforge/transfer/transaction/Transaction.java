// Stand-in for NeoForge's Transaction: changes made inside it are kept on commit and rolled back
// through each journal's snapshot when it closes uncommitted; a nested commit hands its
// snapshots to the parent, and the root commit tells each journal.
package net.neoforged.neoforge.transfer.transaction;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public final class Transaction implements TransactionContext, AutoCloseable {
    private final @Nullable Transaction parent;
    private final Map<SnapshotJournal<?>, Object> snapshots = new LinkedHashMap<>();
    private boolean closed;

    private Transaction(@Nullable Transaction parent) {
        this.parent = parent;
    }

    public static Transaction open(@Nullable TransactionContext parent) {
        return new Transaction((Transaction) parent);
    }

    boolean hasSnapshot(SnapshotJournal<?> journal) {
        return snapshots.containsKey(journal);
    }

    void addSnapshot(SnapshotJournal<?> journal, Object snapshot) {
        snapshots.put(journal, snapshot);
    }

    /**
     * Unlike NeoForge, which throws, nothing checks that this transaction is still open and the
     * innermost one.
     */
    public void commit() {
        closed = true;
        if (parent != null) {
            snapshots.forEach((journal, snapshot) -> {
                if (!parent.hasSnapshot(journal)) {
                    parent.addSnapshot(journal, snapshot);
                }
            });
        } else {
            snapshots.forEach(SnapshotJournal::rootCommit);
        }
        snapshots.clear();
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        List<Map.Entry<SnapshotJournal<?>, Object>> entries = new ArrayList<>(snapshots.entrySet());
        for (int i = entries.size() - 1; i >= 0; i--) {
            entries.get(i).getKey().revert(entries.get(i).getValue());
        }
        snapshots.clear();
    }
}
