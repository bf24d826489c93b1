// Stand-in for NeoForge's TransactionContext: the transaction a change joins.
package net.neoforged.neoforge.transfer.transaction;

public interface TransactionContext {
}
