/* Visible tests of the max-element task. */
package maxelement;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MaxElementTest {
    @Test
    void findsLargestOfThree() {
        // The largest value, 9, sits in the middle of the array rather than at either end.
        assertEquals(9, Solution.max(new int[] {3, 9, 4}));
    }

    @Test
    void singleElement() {
        // A single element is its own maximum.
        assertEquals(7, Solution.max(new int[] {7}));
    }
}
