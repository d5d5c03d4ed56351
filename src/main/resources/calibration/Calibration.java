/*
 * Perf calibration: times a fixed CPU and memory workload and prints the milliseconds as the last
 * output line. Run as `java Calibration.java`; the same figure measured on the reference machine
 * scales the perf test's timings.
 */
import java.util.Arrays;

public class Calibration {

    /** Sorts pseudo-random arrays and sieves primes; the checksum keeps the JIT from dropping the work. */
    static long workload() {
        long seed = 42, sum = 0;
        int[] data = new int[200_000];
        for (int round = 0; round < 10; round++) {
            for (int i = 0; i < data.length; i++) {
                seed = seed * 6364136223846793005L + 1442695040888963407L;
                data[i] = (int) (seed >>> 33);
            }
            Arrays.sort(data);
            sum += data[data.length / 2];
        }
        boolean[] composite = new boolean[2_000_001];
        for (int i = 2; (long) i * i < composite.length; i++) {
            if (!composite[i]) for (int j = i * i; j < composite.length; j += i) composite[j] = true;
        }
        for (int i = 2; i < composite.length; i++) if (!composite[i]) sum += i;
        return sum;
    }

    public static void main(String[] args) {
        long check = 0;
        // Warm-up runs let the JIT compile the workload, then the best of five timed runs counts.
        for (int i = 0; i < 3; i++) check += workload();
        long best = Long.MAX_VALUE;
        for (int i = 0; i < 5; i++) {
            long start = System.nanoTime();
            check += workload();
            best = Math.min(best, System.nanoTime() - start);
        }
        System.out.println("checksum " + check);
        System.out.println(Math.round(best / 100_000.0) / 10.0);
    }
}
