package kd.mpscmm.msplan.mservice.service.mrp;

/**
 * Stand-in for the planning engine: a calculation run, named by the id of its run log.
 */
public class ExecutionEnv {
    private final Long ctxId;
    private final String logEntityNumber;

    public ExecutionEnv(Long ctxId, String logEntityNumber) {
        this.ctxId = ctxId;
        this.logEntityNumber = logEntityNumber;
    }

    public Long getCtxId() {
        return ctxId;
    }

    public String getLogEntityNumber() {
        return logEntityNumber;
    }
}
