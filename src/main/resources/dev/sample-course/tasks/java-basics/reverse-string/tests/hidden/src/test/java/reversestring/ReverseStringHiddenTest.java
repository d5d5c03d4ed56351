/* Hidden tests of the reverse-string task. */
package reversestring;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ReverseStringHiddenTest {
    @Test
    void keepsSpaces() {
        assertEquals("b a", Solution.reverse("a b"));
    }
}
