/* Starter code of the sum-array task. */
package sumarray;

public class Solution {
    /** Returns the sum of all numbers in the array. */
    public static int sum(int[] numbers) {
        // TODO: write the solution
        return 0;
    }
}
