/*
 * Unchecked exception with an optional message that adds no state to RuntimeException.
 */
package cn.syvatec.sdk.mybatis.plugin.exception;

/**
 * 加解密处理过程中的运行时异常
 */
public class MyRuntimeException extends RuntimeException {

    public MyRuntimeException() {
        super();
    }

    public MyRuntimeException(String message) {
        super(message);
    }
}
