/* Visible tests of the gcd task. */
package gcd;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Each check calls Solution.gcd with two positive numbers and compares the result with the known
 * answer.
 */
class GcdTest {
    @Test
    void commonDivisor() {
        // 12 and 18 share the divisors 1, 2, 3 and 6, and the largest is 6.
        assertEquals(6, Solution.gcd(12, 18));
    }

    @Test
    void coprime() {
        // 7 and 13 are both prime, so only 1 divides both.
        assertEquals(1, Solution.gcd(7, 13));
    }
}
