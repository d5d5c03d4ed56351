/* Hidden tests of the max-element task. */
package maxelement;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MaxElementHiddenTest {
    @Test
    void allNegative() {
        assertEquals(-2, Solution.max(new int[] {-5, -2, -8}));
    }
}
