/*
 * Holds a shared static list of function names, the lowercase and uppercase spellings of count.
 */
package cn.syvatec.sdk.mybatis.plugin.parse;

import java.util.Arrays;
import java.util.List;

/**
 * The list has only two exact spellings, so a mixed case such as "Count" is not in it.
 */
public class ParseConstant {

    // 忽略的函数
    public static List<String> ignoreFunction = Arrays.asList("count", "COUNT");


}
