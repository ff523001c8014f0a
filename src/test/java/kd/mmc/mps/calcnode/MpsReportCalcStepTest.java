/*
 * Checks the report step, run as step 4, which hands back the report the scheduling step cached
 * for the run. A clean run returns the report. After a shortfall, the first call throws it as a
 * KDBizException and clears the error flag, so the next call returns it.
 */
package kd.mmc.mps.calcnode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import kd.bos.exception.KDBizException;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;
import org.junit.jupiter.api.Test;

class MpsReportCalcStepTest {

    private static String report(ExecutionEnv env) {
        return new MpsReportCalcStep().doWork(env, 4);
    }

    @Test
    void returnsTheSchedulingReport() throws Exception {
        SampleData data = new SampleData();
        String message = MPSOrderScheduPlanStepTest.schedule(data);

        assertEquals(message, report(data.load()));
    }

    @Test
    void failsOnceWithTheReportAfterAShortfall() throws Exception {
        SampleData data = new SampleData();
        data.demand().add(SampleData.row(900000000006L, "SO-006", 1002, 200, "2027-01-05"));
        String message = MPSOrderScheduPlanStepTest.schedule(data);
        // An environment made from the run log id alone is enough to reach the cached report and
        // flag.
        ExecutionEnv env = new ExecutionEnv(300000000001L, "msplan_runlog");

        assertEquals(message, assertThrows(KDBizException.class, () -> report(env)).getMessage());
        assertEquals("", MPSOrderScheduPlanStepTest.cached("error"));
        assertEquals(message, report(env));
    }
}
