package kd.mpscmm.msplan.mservice.service.mrp.step;

import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

/**
 * Stand-in for the planning engine: a step of a calculation run, given its index in the run.
 */
public interface ICalcStep {
    String doWork(ExecutionEnv env, int stepIdx);
}
