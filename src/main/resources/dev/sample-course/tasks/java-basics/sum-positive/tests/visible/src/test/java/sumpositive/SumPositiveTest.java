/* Visible tests of the sum-positive task. */
package sumpositive;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SumPositiveTest {
    @Test
    void skipsNegatives() {
        // Only 1 and 3 are positive, so the sum is 4; the -2 is skipped.
        assertEquals(4, Solution.sumPositive(new int[] {1, -2, 3}));
    }

    @Test
    void onlyNegatives() {
        // An array with no positive element must sum to 0.
        assertEquals(0, Solution.sumPositive(new int[] {-1, -2}));
    }
}
