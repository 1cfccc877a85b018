/*
 * Unchecked exception that carries only a message, with no cause.
 */
package cn.syvatec.sdk.mybatis.plugin.exception;

/**
 * 未找到加解密类型对应的执行器
 */
public class NoMatchCryptExecutorException extends RuntimeException {

    public NoMatchCryptExecutorException(String message) {
        super(message);
    }
}
