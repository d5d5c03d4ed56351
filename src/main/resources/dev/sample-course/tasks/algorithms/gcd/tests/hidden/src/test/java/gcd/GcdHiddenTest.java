/* Hidden tests of the gcd task. */
package gcd;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class GcdHiddenTest {
    @Test
    void withZero() {
        assertEquals(5, Solution.gcd(0, 5));
    }
}
