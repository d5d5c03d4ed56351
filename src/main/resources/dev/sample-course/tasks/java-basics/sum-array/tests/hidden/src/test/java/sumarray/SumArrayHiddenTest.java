/* Hidden tests of the sum-array task. */
package sumarray;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SumArrayHiddenTest {
    @Test
    void sumsNegativeNumbers() {
        assertEquals(-4, Solution.sum(new int[] {-1, -3}));
    }
}
