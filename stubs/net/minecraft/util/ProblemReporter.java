// Stand-in for Minecraft's ProblemReporter: where value input and output report problems.
package net.minecraft.util;

public interface ProblemReporter {
    ProblemReporter DISCARDING = new ProblemReporter() {
    };
}
