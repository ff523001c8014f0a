package kd.bos.algo;

/**
 * Stand-in for the platform: a calculation's context; the in-memory data sets hold nothing to
 * release.
 */
public class AlgoContext implements AutoCloseable {
    @Override
    public void close() {
    }
}
