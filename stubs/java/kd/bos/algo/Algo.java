package kd.bos.algo;

/**
 * Stand-in for the platform: opens the context that data sets of a calculation belong to.
 */
public final class Algo {
    private Algo() {
    }

    public static AlgoContext newContext() {
        return new AlgoContext();
    }
}
