/*
 * Walks a Druid-parsed WHERE expression tree and finds each condition whose column resolves
 * against a given list of table-column pairs and that is bound by placeholders
 * (SQLVariantRefExpr). For each such condition it emits copies of that column's TableColumnPair,
 * flagged as where-conditions and numbered with a parameter index. handleTableWhereList is the
 * entry and recursion point: it descends binary operators and IN lists, and sends IN, EXISTS and
 * scalar subqueries back through CommonSqlParser.parseSelect. getLeftWhereExpr resolves the column
 * side, getRightWhereExprValid and getLeftWhereExprValid count placeholders, and copyWhereColumn
 * turns a count into indexed copies. Indices come from the shared CommonSqlParser.whereIndex
 * counter, which copyWhereColumn reads and advances, so numbering depends on the value it holds
 * when the walk starts and on the order nodes are visited.
 */
package cn.syvatec.sdk.mybatis.plugin.parse;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLExistsExpr;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.expr.SQLInListExpr;
import com.alibaba.druid.sql.ast.expr.SQLInSubQueryExpr;
import com.alibaba.druid.sql.ast.expr.SQLMethodInvokeExpr;
import com.alibaba.druid.sql.ast.expr.SQLPropertyExpr;
import com.alibaba.druid.sql.ast.expr.SQLQueryExpr;
import com.alibaba.druid.sql.ast.expr.SQLVariantRefExpr;
import com.alibaba.druid.sql.ast.statement.SQLSelect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 解析where表达式的工具类
 */
@Service
public class CommonSqlParserWhere {

    /**
     * Used only in copyWhereColumn, to log the current thread name at debug level.
     */
    private static final Logger log = LoggerFactory.getLogger(CommonSqlParserWhere.class);

    @Value("${encrypt.version:}")
    private String systemVersion;

    /**
     * The method name is lowercased before lookup, so entries here must be lowercase.
     */
    public static List<String> supportFunction = Arrays.asList("instr");

    @Autowired
    TableConfigUtil tableConfigUtil;

    /**
     * where语句中的查询表达式处理
     *
     * @param sqlExpr
     * @param orgTableColumnPairs
     * @return List<TableColumnPair>
     */
    public static List<TableColumnPair> handleTableWhereList(SQLExpr sqlExpr, List<TableColumnPair> orgTableColumnPairs) {
        // Results are appended left to right, so the list order matches the order in which indices
        // were assigned.
        List<TableColumnPair> tableColumnPairs = new ArrayList<>();
        // A null expression gives an empty list, while an unhandled node type gives null at the
        // end; callers here accept both through CollectionUtils.isNotEmpty.
        if (Objects.isNull(sqlExpr)) {
            return Collections.emptyList();
        }
        if (sqlExpr instanceof SQLBinaryOpExpr) {
            SQLBinaryOpExpr sqlBinaryOpExpr = (SQLBinaryOpExpr) sqlExpr;
            SQLExpr left = sqlBinaryOpExpr.getLeft();
            SQLExpr right = sqlBinaryOpExpr.getRight();
            // A binary left side, such as an AND branch, is walked as two further conditions. Left
            // goes before right because indices come from a shared counter and must follow the
            // order of the SQL text.
            if (left instanceof SQLBinaryOpExpr) {
                List<TableColumnPair> leftTableColumnPairs = handleTableWhereList(left, orgTableColumnPairs);
                if (CollectionUtils.isNotEmpty(leftTableColumnPairs)) {
                    tableColumnPairs.addAll(leftTableColumnPairs);
                }
                List<TableColumnPair> rightTableColumnPairs = handleTableWhereList(right, orgTableColumnPairs);
                if (CollectionUtils.isNotEmpty(rightTableColumnPairs)) {
                    tableColumnPairs.addAll(rightTableColumnPairs);
                }
            } else {
                // When the left operand is not itself binary, try to resolve it as a column of
                // orgTableColumnPairs; for a = ? this yields a flagged copy of the pair for a.
                TableColumnPair leftWhereExpr = getLeftWhereExpr(left, orgTableColumnPairs);
                if (Objects.nonNull(leftWhereExpr)) {
                    // The count comes from placeholders on the right. If there are none,
                    // placeholders inside a supported function on the left count instead, so
                    // instr(name, ?) > 0 gives 1.
                    Integer rightWhereExprValid = getRightWhereExprValid(right);
                    if (Objects.nonNull(rightWhereExprValid) && rightWhereExprValid > 0) {
                        tableColumnPairs.addAll(copyWhereColumn(leftWhereExpr, rightWhereExprValid));
                    } else {
                        // Reached when the right side yields null or 0. If the left also yields
                        // null (not a supported function) or 0, the condition adds nothing and the
                        // shared counter is not advanced.
                        rightWhereExprValid = getLeftWhereExprValid(left);
                        if (Objects.nonNull(rightWhereExprValid) && rightWhereExprValid > 0) {
                            tableColumnPairs.addAll(copyWhereColumn(leftWhereExpr, rightWhereExprValid));
                        }
                    }
                } else {
                    // The left is not a known column, so it is walked as an expression of its own;
                    // that may return null, which the isNotEmpty check skips.
                    List<TableColumnPair> leftTableColumnPairs = handleTableWhereList(left, orgTableColumnPairs);
                    if (CollectionUtils.isNotEmpty(leftTableColumnPairs)) {
                        tableColumnPairs.addAll(leftTableColumnPairs);
                    }
                }
                // The right side is always walked too, so a subquery or nested condition there is
                // still collected.
                List<TableColumnPair> rightTableColumnPairs = handleTableWhereList(right, orgTableColumnPairs);
                if (CollectionUtils.isNotEmpty(rightTableColumnPairs)) {
                    tableColumnPairs.addAll(rightTableColumnPairs);
                }
            }
        } else if (sqlExpr instanceof SQLInSubQueryExpr) {
            SQLInSubQueryExpr sqlInSubQueryExpr = (SQLInSubQueryExpr) sqlExpr;
            SQLSelect subQuery = sqlInSubQueryExpr.getSubQuery();
            // The subquery is parsed on its own tables rather than orgTableColumnPairs, and only
            // its where-flagged columns are kept.
            List<TableColumnPair> subTableColumnPairs = CommonSqlParser.parseSelect(subQuery, "");
            tableColumnPairs.addAll(getWhereCondition(subTableColumnPairs));
        } else if (sqlExpr instanceof SQLInListExpr) {
            SQLInListExpr sqlInListExpr = (SQLInListExpr) sqlExpr;
            // Only the tested expression before IN is resolved as a column, never the list items.
            TableColumnPair leftWhereExpr = getLeftWhereExpr(sqlInListExpr.getExpr(), orgTableColumnPairs);
            if (Objects.nonNull(leftWhereExpr)) {
                // The whole IN node is passed, so once any item is a placeholder the count is the
                // full list size: col in (1, ?, ?) yields 3.
                Integer rightWhereExprValid = getRightWhereExprValid(sqlExpr);
                // Null means no list item is a placeholder, as in col in (1, 2), so nothing is
                // added.
                if (Objects.nonNull(rightWhereExprValid)) {
                    tableColumnPairs.addAll(copyWhereColumn(leftWhereExpr, rightWhereExprValid));
                }

            }

        } else if (sqlExpr instanceof SQLQueryExpr) {
            SQLQueryExpr sqlQueryExpr = (SQLQueryExpr) sqlExpr;
            SQLSelect subQuery = sqlQueryExpr.getSubQuery();
            // A scalar subquery gets the same handling as the IN-subquery case: it is parsed on
            // its own and only its where-flagged columns are appended.
            List<TableColumnPair> subTableColumnPairs = CommonSqlParser.parseSelect(subQuery, "");
            tableColumnPairs.addAll(getWhereCondition(subTableColumnPairs));
        } else if (sqlExpr instanceof SQLExistsExpr) {
            SQLExistsExpr sqlExistsExpr = (SQLExistsExpr) sqlExpr;
            SQLSelect subQuery = sqlExistsExpr.getSubQuery();
            // An EXISTS subquery is handled like the other subquery forms.
            List<TableColumnPair> subTableColumnPairs = CommonSqlParser.parseSelect(subQuery, "");
            tableColumnPairs.addAll(getWhereCondition(subTableColumnPairs));
        } else {
            // Any other node, such as a bare column, a literal or a placeholder reached from a
            // recursive call, gives null rather than an empty list.
            return null;
        }
        return tableColumnPairs;
    }

    // 检查是否是字段
    public static TableColumnPair getLeftWhereExpr(SQLExpr leftSqlExpr, List<TableColumnPair> orgTableColumnPairs) {
        // The result is a fresh pair filled by copying, so setting isWhere never alters the
        // entries of orgTableColumnPairs; null is returned when nothing matches or the node is
        // another type.
        TableColumnPair tableColumnPair = new TableColumnPair();
        if (leftSqlExpr instanceof SQLIdentifierExpr) {
            SQLIdentifierExpr sqlIdentifierExpr = (SQLIdentifierExpr) leftSqlExpr;
            String columnName = sqlIdentifierExpr.getName().toLowerCase();
            for (TableColumnPair orgTableColumnPair : orgTableColumnPairs) {
                // The name is already lowercased, so these checks amount to a case-insensitive
                // match on the column alias.
                if (orgTableColumnPair.getColumnNameAlias().equals(columnName) ||
                        orgTableColumnPair.getColumnNameAlias().toLowerCase().equals(columnName) ||
                        orgTableColumnPair.getColumnNameAlias().toUpperCase().equals(columnName)) {
                    BeanUtils.copyProperties(orgTableColumnPair, tableColumnPair);
                    tableColumnPair.setIsWhere(true);
                    return tableColumnPair;
                }
            }
        } else if (leftSqlExpr instanceof SQLMethodInvokeExpr) {
            SQLMethodInvokeExpr methodInvokeExp = (SQLMethodInvokeExpr) leftSqlExpr;
            List<SQLExpr> arguments = methodInvokeExp.getArguments();
            // A function on the left resolves to its first argument that is a known column.
            for (SQLExpr argument : arguments) {
                // Recursion also handles nested calls, so lower(trim(name)) resolves to the pair
                // for name.
                TableColumnPair leftWhereExpr = getLeftWhereExpr(argument, orgTableColumnPairs);
                if (Objects.nonNull(leftWhereExpr)) {
                    return leftWhereExpr;
                }
            }

        } else if (leftSqlExpr instanceof SQLPropertyExpr) {
            SQLPropertyExpr sqlPropertyExpr = (SQLPropertyExpr) leftSqlExpr;
            // The owner is taken via toString and lowercased, so the qualifier T in T.name becomes
            // "t" before it is compared with each table alias.
            String owner = sqlPropertyExpr.getOwner().toString().toLowerCase();
            String columnName = sqlPropertyExpr.getName().toLowerCase();
            for (TableColumnPair orgTableColumnPair : orgTableColumnPairs) {
                // Both the qualifier and the column name match case-insensitively against the
                // table alias and the column alias.
                if (orgTableColumnPair.getTableAlias().toLowerCase().equals(owner)) {
                    if (orgTableColumnPair.getColumnNameAlias().equals(columnName) ||
                            orgTableColumnPair.getColumnNameAlias().toLowerCase().equals(columnName) ||
                            orgTableColumnPair.getColumnNameAlias().toUpperCase().equals(columnName)) {
                        BeanUtils.copyProperties(orgTableColumnPair, tableColumnPair);
                        tableColumnPair.setIsWhere(true);
                        return tableColumnPair;
                    }
                }
            }
        }
        // Reached for unmatched names and for node types other than identifier, function and
        // qualified name.
        return null;
    }


    /**
     * Counts placeholder arguments of a supported function, skipping argument 0, so instr(name, ?)
     * gives 1. Any other expression gives null, and a supported function with no placeholders
     * gives 0.
     */
    public static Integer getLeftWhereExprValid(SQLExpr leftSqlExpr) {
        if (leftSqlExpr instanceof SQLMethodInvokeExpr) {
            SQLMethodInvokeExpr methodInvokeExp = (SQLMethodInvokeExpr) leftSqlExpr;
            List<SQLExpr> arguments = methodInvokeExp.getArguments();
            String methodName = methodInvokeExp.getMethodName().toLowerCase();
            if (supportFunction.contains(methodName)) {
                int count = 0;
                // The loop starts at 1 because argument 0 is the string being searched; in
                // instr(name, ?) only the second argument can count.
                for (int i = 1; i < arguments.size(); i++) {
                    SQLExpr sqlExpr = arguments.get(i);
                    if (sqlExpr instanceof SQLVariantRefExpr) {
                        count++;
                    }
                }
                return count;
            }
        }
        return null;
    }

    //检查是否为占位符
    public static Integer getRightWhereExprValid(SQLExpr rightSqlExpr) {
        // The result is a placeholder count, or null when the expression holds none; callers test
        // for null, and a lone placeholder counts as 1.
        if (rightSqlExpr instanceof SQLVariantRefExpr) {
            return 1;
        } else if (rightSqlExpr instanceof SQLMethodInvokeExpr) {
            // A function call counts as 1 as soon as any argument, searched recursively, holds a
            // placeholder, so concat('%', ?, '%') gives 1; with none it falls through to null.
            SQLMethodInvokeExpr methodInvokeExp = (SQLMethodInvokeExpr) rightSqlExpr;
            List<SQLExpr> arguments = methodInvokeExp.getArguments();
            for (SQLExpr argument : arguments) {
                Integer rightWhereExprValid = getRightWhereExprValid(argument);
                if (Objects.nonNull(rightWhereExprValid)) {
                    return 1;
                }
            }
        } else if (rightSqlExpr instanceof SQLInListExpr) {
            SQLInListExpr sqlInListExpr = (SQLInListExpr) rightSqlExpr;
            List<SQLExpr> targetList = sqlInListExpr.getTargetList();
            for (SQLExpr sqlExpr : targetList) {
                Integer rightWhereExpr = getRightWhereExprValid(sqlExpr);
                if (Objects.nonNull(rightWhereExpr)) {
                    return targetList.size();
                }
            }
        } else if (rightSqlExpr instanceof SQLBinaryOpExpr) {
            // For a binary expression the left operand's result wins, and the right is consulted
            // only when the left gives null, so ? + 1 gives 1.
            Integer leftValid = getRightWhereExprValid(((SQLBinaryOpExpr) rightSqlExpr).getLeft());
            if (Objects.isNull(leftValid)) {
                return getRightWhereExprValid(((SQLBinaryOpExpr) rightSqlExpr).getRight());
            } else {
                return leftValid;
            }
        }
        // Null covers literals, identifiers and any function, list or binary node without
        // placeholders.
        return null;
    }

    // 获取参数是第几个
    public static List<TableColumnPair> copyWhereColumn(TableColumnPair tableColumnPair, Integer num) {
        List<TableColumnPair> tableColumnPairs = new ArrayList<>();
        // Makes num copies of the pair, each flagged as where and given consecutive parameter
        // indices that follow the counter's current value. With the counter at 2 and num 3, the
        // copies get indices 3, 4 and 5.
        Integer whereIndex = CommonSqlParser.whereIndex.get();
        for (Integer i = 0; i < num; i++) {
            String name = Thread.currentThread().getName();
            log.debug(name);
            TableColumnPair columnWhere = new TableColumnPair();
            BeanUtils.copyProperties(tableColumnPair, columnWhere);
            columnWhere.setIsWhere(true);
            columnWhere.setParamWhereIndex(whereIndex + i + 1);
            tableColumnPairs.add(columnWhere);
        }
        // Writing back the advanced value lets the next condition continue the numbering, so in
        // the example above the counter becomes 5; a num of 0 leaves both the list and the counter
        // unchanged.
        CommonSqlParser.whereIndex.set(whereIndex + num);
        return tableColumnPairs;
    }

    // 获取全部where类型的表字段
    public static List<TableColumnPair> getWhereCondition(List<TableColumnPair> tableColumnPairs) {
        // Null or empty input gives an empty list, never null.
        if (CollectionUtils.isEmpty(tableColumnPairs)) {
            return Collections.emptyList();
        }
        // Keeps only pairs whose where flag is set, as getLeftWhereExpr and copyWhereColumn do, in
        // their original order.
        return tableColumnPairs.stream().filter(TableColumnPair::getIsWhere).collect(Collectors.toList());
    }

}
