/* Hidden tests of the count-even task. */
package counteven;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CountEvenHiddenTest {
    @Test
    void negativesAndZero() {
        assertEquals(2, Solution.countEven(new int[] {-2, -3, 0}));
    }
}
