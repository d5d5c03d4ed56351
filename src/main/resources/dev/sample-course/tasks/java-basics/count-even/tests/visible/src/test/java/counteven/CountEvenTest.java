/* Visible tests of the count-even task. */
package counteven;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CountEvenTest {
    @Test
    void countsEvenNumbers() {
        // Among 1, 2, 3 and 4, only 2 and 4 are even, which gives a count of 2.
        assertEquals(2, Solution.countEven(new int[] {1, 2, 3, 4}));
    }

    @Test
    void noEvenNumbers() {
        // An array of only odd numbers gives a count of zero.
        assertEquals(0, Solution.countEven(new int[] {1, 3}));
    }
}
