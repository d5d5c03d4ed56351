/* Starter code of the max-element task. */
package maxelement;

public class Solution {
    /** Returns the largest number in a non-empty array. */
    public static int max(int[] numbers) {
        // TODO: write the solution
        return 0;
    }
}
