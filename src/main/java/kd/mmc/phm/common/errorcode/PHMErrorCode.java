package kd.mmc.phm.common.errorcode;

import kd.bos.exception.ErrorCode;

/**
 * Error codes of the module.
 */
public final class PHMErrorCode {

    /**
     * Generic business error; the message is the single argument.
     */
    public static final ErrorCode bizException = new ErrorCode("bizException", "%s");

    private PHMErrorCode() {
    }
}
