/* Starter code of the sum-positive task. */
package sumpositive;

public class Solution {
    /** Returns the sum of the positive numbers in the array. */
    public static int sumPositive(int[] numbers) {
        // TODO: write the solution
        return 0;
    }
}
