/* Hidden tests of the sum-positive task. */
package sumpositive;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SumPositiveHiddenTest {
    @Test
    void zeroAndLarge() {
        assertEquals(15, Solution.sumPositive(new int[] {5, 0, -5, 10}));
    }
}
