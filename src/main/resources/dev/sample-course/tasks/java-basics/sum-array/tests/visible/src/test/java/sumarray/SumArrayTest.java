/* Visible tests of the sum-array task. */
package sumarray;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SumArrayTest {
    @Test
    void sumsSmallArray() {
        // 1 + 2 + 3 = 6.
        assertEquals(6, Solution.sum(new int[] {1, 2, 3}));
    }

    @Test
    void emptyArrayIsZero() {
        // With no elements the sum stays at its starting total, 0.
        assertEquals(0, Solution.sum(new int[0]));
    }
}
