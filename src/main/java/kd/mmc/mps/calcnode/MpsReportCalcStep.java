/*
 * Finishes a scheduling calculation by reading the error flag and report cached in Redis under the
 * context id. It raises the report as an error when the flag is set and returns it otherwise.
 */
package kd.mmc.mps.calcnode;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.exception.KDBizException;
import kd.bos.redis.JedisClient;
import kd.mmc.mps.common.util.MPSScheduleUtils;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;
import kd.mpscmm.msplan.mservice.service.mrp.step.ICalcStep;

/**
 * 排产计划执行
 */
public class MpsReportCalcStep implements ICalcStep {

    private ExecutionEnv env;
    @Override
    public String doWork(ExecutionEnv env, int stepIdx) {
        // The algorithm context stays open for the whole step and is closed however doExecute
        // ends.
        try (AlgoContext algoContext = Algo.newContext()) {
            // 执行相关算法
            return this.doExecute(env, stepIdx);
        } catch (Exception ex) {
            throw ex;
        }
    }
    private String doExecute(ExecutionEnv executionEnv, int stepIdx) {
        env = executionEnv;
        JedisClient jedis = MPSScheduleUtils.getJedis();
        // 是否有异常
        String error = jedis.get("mpscalc-" + env.getCtxId() + "error");
        String report = jedis.get("mpscalc-" + env.getCtxId() + "report");
        //有异常时把缓存清空
        if (error!= null && !error.isEmpty())
        {
            // The flag is reset before throwing, and the report text becomes the exception
            // message.
            jedis.set("mpscalc-" + env.getCtxId() + "error", "");
            jedis.close();
            throw new KDBizException(report);
        }
        else
        {
            // On success the connection is closed too and the report is handed back, which may be
            // null.
            jedis.close();
            return report;
        }
    }
}
