/* Timed hidden test of the max-element task: its run time is compared with the reference solution. */
package maxelement;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MaxElementPerfTest {
    @Test
    void largeArray() {
        int[] numbers = new int[20_000_000];
        for (int i = 0; i < numbers.length; i++) {
            numbers[i] = i % 1000;
        }
        numbers[numbers.length / 2] = 5000;
        assertEquals(5000, Solution.max(numbers));
    }
}
