/*
 * Collects the columns that appear as the first argument of supported functions in an ORDER BY
 * clause, resolves each against the statement's known column pairs through the WHERE-clause
 * helpers, and returns them flagged as WHERE columns. The method is static and reads only the
 * shared supportFunction list.
 */
package cn.syvatec.sdk.mybatis.plugin.parse;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLOrderBy;
import com.alibaba.druid.sql.ast.expr.SQLMethodInvokeExpr;
import com.alibaba.druid.sql.ast.statement.SQLSelectOrderByItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * @className: CommonSqlParserOrder
 * @description: 加解密sql解析
 */
@Service
public class CommonSqlParserOrder {
    private static final Logger log = LoggerFactory.getLogger(CommonSqlParserOrder.class);
    @Value("${encrypt.version:}")
    private String systemVersion;
    /**
     * 支持的函数：有需要修改
     */
    public static List<String> supportFunction = Arrays.asList("decode");

    @Autowired
    TableConfigUtil tableConfigUtil;

    /**
     * 处理tableOrder 组织tableColumn
     * @param sqlOrderBy
     * @param orgTableColumnPairs
     */
    public static List<TableColumnPair> handleTableOrder(SQLOrderBy sqlOrderBy, List<TableColumnPair> orgTableColumnPairs) {
        List<TableColumnPair> tableColumnPairs=new ArrayList<>();
        // A missing ORDER BY yields an immutable empty list rather than the new list above.
        if (Objects.isNull(sqlOrderBy)){
            return Collections.emptyList();
        }
        List<SQLSelectOrderByItem> items = sqlOrderBy.getItems();
        for (SQLSelectOrderByItem item : items) {
            SQLExpr orderExpr = item.getExpr();
            // Plain columns and other expressions are skipped; only function calls can contribute.
            if (orderExpr instanceof SQLMethodInvokeExpr) {
                // Names are lowercased before the lookup, so supportFunction entries must be
                // lowercase to match.
                SQLMethodInvokeExpr methodInvokeExp = (SQLMethodInvokeExpr) orderExpr;
                // 只处理支持的函数，其他函数忽略
                if (supportFunction.contains(methodInvokeExp.getMethodName().toLowerCase())){
                    List<SQLExpr> arguments = methodInvokeExp.getArguments();
                    // Only the first argument is resolved, and the remaining arguments are just
                    // counted: decode(col, ?, ?) passes 2 to copyWhereColumn. A column that does
                    // not resolve contributes nothing.
                    TableColumnPair expr = CommonSqlParserWhere.getLeftWhereExpr(arguments.get(0), orgTableColumnPairs);
                    if (Objects.nonNull(expr)){
                        tableColumnPairs.addAll(CommonSqlParserWhere.copyWhereColumn(expr,arguments.size()-1));
                    }
                }
            }
        }
        // Flags are set after collection, so every returned pair is treated as a WHERE column
        // however copyWhereColumn built it.
        for (TableColumnPair tableColumnPair : tableColumnPairs) {
            tableColumnPair.setIsWhere(true);
        }
        return tableColumnPairs;
    }

}
