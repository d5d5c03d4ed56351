/* Starter code of the reverse-string task. */
package reversestring;

public class Solution {
    /** Returns the text with its characters in reverse order. */
    public static String reverse(String text) {
        // TODO: write the solution
        return text;
    }
}
