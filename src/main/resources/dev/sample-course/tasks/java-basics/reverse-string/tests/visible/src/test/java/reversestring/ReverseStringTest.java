/* Visible tests of the reverse-string task. */
package reversestring;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ReverseStringTest {
    @Test
    void reversesWord() {
        // Reading abc from its last character back to its first gives cba.
        assertEquals("cba", Solution.reverse("abc"));
    }

    @Test
    void emptyStaysEmpty() {
        // An empty text has nothing to reverse, so it stays empty.
        assertEquals("", Solution.reverse(""));
    }
}
