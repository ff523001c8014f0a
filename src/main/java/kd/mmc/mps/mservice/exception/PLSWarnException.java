/*
 * A business exception for scheduling warnings that passes its error code and message arguments
 * unchanged to KDBizException.
 */
package kd.mmc.mps.mservice.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * 排产计算的提示性异常，消息由错误码和参数组成
 */
public class PLSWarnException extends KDBizException {

    public PLSWarnException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
}
