/*
 * Maps criteria-style names to SQL operator fragments that start with whitespace, so appending to
 * a column works: "name" plus andLike gives "name  like".
 */
package cn.syvatec.sdk.mybatis.plugin.utils;

public enum LogicalOperatorEnum {
    andNotLike("  not like"),
    andNotIn(" not in"),
    andIn(" in"),
    andLike("  like"),
    andNotEqualTo(" <>"),
    andEqualTo(" =");

    private String operator;

    LogicalOperatorEnum(String operator) {
        this.operator = operator;
    }

    public String getOperator(){
        return operator;
    }
}
