/* Starter code of the count-even task. */
package counteven;

public class Solution {
    /** Returns how many numbers in the array are even. */
    public static int countEven(int[] numbers) {
        // TODO: write the solution
        return 0;
    }
}
