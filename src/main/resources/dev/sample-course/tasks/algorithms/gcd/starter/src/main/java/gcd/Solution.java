/* Starter code of the gcd task. */
package gcd;

public class Solution {
    /** Returns the greatest common divisor of two non-negative numbers, not both zero. */
    public static int gcd(int a, int b) {
        // TODO: write the solution
        return 1;
    }
}
