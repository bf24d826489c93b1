/*
 * Plans a straight pipe run without changing the world, so it can serve both building and
 * previews. It takes an anchor, a pipe type and the clicked block and face, and returns either the
 * target cell, the direction along one axis and the air cells to fill, or a PlanError giving the
 * reason it cannot. resolveTarget picks the target first, and plan then checks that the run is
 * aligned, within range and clear.
 */
package com.valmerio.pipes.item;

import com.valmerio.pipes.block.PipeBlock;
import com.valmerio.pipes.pipe.PipeDefinition;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class PipePlannerLogic {
    /**
     * The run length is counted in blocks from the anchor to the target: 128 is allowed and 129
     * fails with TOO_FAR.
     */
    public static final int MAX_DISTANCE = 128;

    private PipePlannerLogic() {
    }

    public static PlanResult plan(Level level, BlockPos startPos, PipeDefinition definition, BlockPos clickedPos,
            Direction clickedFace) {
        TargetResult targetResult = resolveTarget(level, clickedPos, clickedFace, definition);
        if (!targetResult.valid()) {
            return PlanResult.invalid(targetResult.reason());
        }

        BlockPos targetPos = targetResult.targetPos();
        int dx = targetPos.getX() - startPos.getX();
        int dy = targetPos.getY() - startPos.getY();
        int dz = targetPos.getZ() - startPos.getZ();
        // Counts how many axes differ, and exactly one means the run is straight. For example,
        // from (0,64,0) the target (3,64,0) gives 1, while (3,65,0) gives 2 and the target
        // (0,64,0) gives 0, both of which fail as NOT_STRAIGHT.
        int axisChanges = (dx != 0 ? 1 : 0) + (dy != 0 ? 1 : 0) + (dz != 0 ? 1 : 0);
        if (axisChanges != 1) {
            return PlanResult.invalid(PlanError.NOT_STRAIGHT);
        }

        Direction direction;
        int distance;
        if (dx != 0) {
            direction = dx > 0 ? Direction.EAST : Direction.WEST;
            distance = Math.abs(dx);
        } else if (dy != 0) {
            direction = dy > 0 ? Direction.UP : Direction.DOWN;
            distance = Math.abs(dy);
        } else {
            direction = dz > 0 ? Direction.SOUTH : Direction.NORTH;
            distance = Math.abs(dz);
        }

        if (distance < 1) {
            return PlanResult.invalid(PlanError.SAME_BLOCK);
        }
        if (distance > MAX_DISTANCE) {
            return PlanResult.invalid(PlanError.TOO_FAR);
        }

        // The walk starts one cell past the anchor and stops before the target; for an anchor at
        // x=0 and a target at x=4 heading east, it checks x=1, 2 and 3. Any non-air cell rejects
        // the whole plan, so nothing is ever built partway.
        List<BlockPos> placements = new ArrayList<>();
        BlockPos cursor = startPos.relative(direction);
        while (!cursor.equals(targetPos)) {
            if (!level.getBlockState(cursor).isAir()) {
                return PlanResult.invalid(PlanError.BLOCKED);
            }
            placements.add(cursor.immutable());
            cursor = cursor.relative(direction);
        }

        // The target is added only when it is not already a pipe, so an existing pipe of the same
        // type is joined rather than replaced.
        if (!targetResult.existingPipe()) {
            if (!level.getBlockState(targetPos).isAir()) {
                return PlanResult.invalid(PlanError.BLOCKED);
            }
            placements.add(targetPos.immutable());
        }

        return new PlanResult(true, targetPos.immutable(), direction, placements, targetResult.existingPipe(), PlanError.NONE);
    }

    /**
     * Clicking a pipe or air targets that cell, and clicking any other block targets the
     * neighbouring cell on the clicked face. A pipe of another type at either spot gives
     * WRONG_PIPE_TYPE, and a non-air, non-pipe neighbour gives BLOCKED.
     */
    private static TargetResult resolveTarget(Level level, BlockPos clickedPos, Direction clickedFace,
            PipeDefinition definition) {
        BlockState clickedState = level.getBlockState(clickedPos);
        if (clickedState.getBlock() instanceof PipeBlock pipeBlock) {
            if (pipeBlock.definition() != definition) {
                return TargetResult.invalid(PlanError.WRONG_PIPE_TYPE);
            }
            return new TargetResult(true, clickedPos.immutable(), true, PlanError.NONE);
        }
        if (clickedState.isAir()) {
            return new TargetResult(true, clickedPos.immutable(), false, PlanError.NONE);
        }

        BlockPos adjacent = clickedPos.relative(clickedFace);
        BlockState adjacentState = level.getBlockState(adjacent);
        if (adjacentState.getBlock() instanceof PipeBlock pipeBlock) {
            if (pipeBlock.definition() != definition) {
                return TargetResult.invalid(PlanError.WRONG_PIPE_TYPE);
            }
            return new TargetResult(true, adjacent.immutable(), true, PlanError.NONE);
        }
        if (adjacentState.isAir()) {
            return new TargetResult(true, adjacent.immutable(), false, PlanError.NONE);
        }

        return TargetResult.invalid(PlanError.BLOCKED);
    }

    public enum PlanError {
        NONE,
        NO_ANCHOR,
        ANCHOR_MISSING,
        NOT_STRAIGHT,
        TOO_FAR,
        BLOCKED,
        WRONG_PIPE_TYPE,
        SAME_BLOCK
    }

    /**
     * existingPipe tells plan whether the target still needs a placement of its own.
     */
    private record TargetResult(boolean valid, BlockPos targetPos, boolean existingPipe, PlanError reason) {
        private static TargetResult invalid(PlanError reason) {
            return new TargetResult(false, BlockPos.ZERO, false, reason);
        }
    }

    /**
     * placements never include the anchor, and they leave out the target when existingPipe is
     * true. invalid fills in ZERO, NORTH and an empty list as placeholders, so callers should
     * check valid before reading the other fields.
     */
    public record PlanResult(
            boolean valid,
            BlockPos targetPos,
            Direction direction,
            List<BlockPos> placements,
            boolean existingPipe,
            PlanError error) {
        public static PlanResult invalid(PlanError error) {
            return new PlanResult(false, BlockPos.ZERO, Direction.NORTH, List.of(), false, error);
        }
    }
}
