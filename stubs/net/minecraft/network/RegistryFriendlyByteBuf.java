// Stand-in for Minecraft's RegistryFriendlyByteBuf: a byte buffer that is written, then read back
// in the same order.
package net.minecraft.network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import net.minecraft.core.BlockPos;

/**
 * Reads use a snapshot taken at the first read, so later writes are never read back. Strings use
 * Java's modified UTF-8 with a two-byte length, not the game's varint-length form.
 */
public final class RegistryFriendlyByteBuf {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);
    private DataInputStream in;

    private DataInputStream input() {
        if (in == null) {
            in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        }
        return in;
    }

    public void writeInt(int value) {
        try {
            out.writeInt(value);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public int readInt() {
        try {
            return input().readInt();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public void writeLong(long value) {
        try {
            out.writeLong(value);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public long readLong() {
        try {
            return input().readLong();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public void writeUtf(String value) {
        try {
            out.writeUTF(value);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public String readUtf() {
        try {
            return input().readUTF();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public void writeBlockPos(BlockPos pos) {
        writeLong(pos.asLong());
    }

    public BlockPos readBlockPos() {
        return BlockPos.of(readLong());
    }
}
