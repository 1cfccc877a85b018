/*
 * Maps the items of a SELECT list onto the statement's known column pairs, producing one pair for
 * each referenced column with its output alias. handleTableSelectList drives the work: each item
 * goes through handleTableSelectItem, which walks the expression recursively with
 * handleTableSelectExprItem. The placeholder '*' pairs made by bare or qualified stars are then
 * expanded by handleTableSelectAllList and removed. Only input pairs flagged as select columns are
 * ever matched, and input pairs flagged as WHERE columns are appended unchanged at the end, so
 * later steps treat them like select output.
 */
package cn.syvatec.sdk.mybatis.plugin.parse;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLName;
import com.alibaba.druid.sql.ast.expr.SQLAllColumnExpr;
import com.alibaba.druid.sql.ast.expr.SQLCaseExpr;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.expr.SQLMethodInvokeExpr;
import com.alibaba.druid.sql.ast.expr.SQLPropertyExpr;
import com.alibaba.druid.sql.ast.statement.SQLSelectItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * @className: CommonSqlParserSelect
 * @description: 加解密sql解析
 */
@Service
public class CommonSqlParserSelect {
    private static final Logger log = LoggerFactory.getLogger(CommonSqlParserSelect.class);
    @Value("${encrypt.version:}")
    private String systemVersion;
    @Autowired
    TableConfigUtil tableConfigUtil;

    /**
     * 处理tableSelectList
     *
     * @param selectList           sql select.list
     * @param tableAlias           表别名
     * @param orgTableColumnPairs 原始的表字段
     */
    public static List<TableColumnPair> handleTableSelectList(List<SQLSelectItem> selectList, String tableAlias, List<TableColumnPair> orgTableColumnPairs) {
        // If either input is empty the method returns early, and the WHERE pairs are then not
        // appended either.
        if (CollectionUtils.isEmpty(selectList) || CollectionUtils.isEmpty(orgTableColumnPairs)) {
            return Collections.emptyList();
        }
        List<TableColumnPair> selectColumnPairList = new ArrayList<>();
        for (SQLSelectItem sqlSelectItem : selectList) {
            List<TableColumnPair> tableColumnPairs = handleTableSelectItem(sqlSelectItem, orgTableColumnPairs);
            if (CollectionUtils.isNotEmpty(tableColumnPairs)) {
                selectColumnPairList.addAll(tableColumnPairs);
            }
        }
        // Expansions are gathered separately and added after the loop, because adding to
        // selectColumnPairList while iterating it would throw ConcurrentModificationException.
        List<TableColumnPair> additionalColumnPairs = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(selectColumnPairList)) {
            // 处理select 即*的数据
            for (TableColumnPair tableColumnPair : selectColumnPairList) {
                // A '*' pair carries the owner of a qualified star (for t.* the alias t) or a
                // blank alias for a bare *, and that value decides what handleTableSelectAllList
                // expands.
                if (tableColumnPair.getColumnNameAlias().equals("*")) {
                    additionalColumnPairs.addAll(handleTableSelectAllList(tableColumnPair.getTableAlias(), orgTableColumnPairs, selectColumnPairList));
                }
            }
            selectColumnPairList.addAll(additionalColumnPairs);
            // When a non-blank alias is passed in, every pair, expansions included, is relabeled
            // with it, so the results are addressed through that alias rather than the inner table
            // names.
            if (CollectionUtils.isNotEmpty(selectColumnPairList)&&StringUtils.isNotBlank(tableAlias)) {
                for (TableColumnPair tableColumnPair : selectColumnPairList) {
                    tableColumnPair.setTableAlias(tableAlias);
                }
            }
            // Star placeholders are dropped only after expansion and relabeling, because the
            // expansion needed them to know which table to cover.
            selectColumnPairList = selectColumnPairList.stream().filter(tableColumnPair -> !tableColumnPair.getColumnNameAlias().equals("*")).collect(Collectors.toList());
            // 把where条件也放到select集合当中 当做selectClause处理
            List<TableColumnPair> whereTableColumnPairList = orgTableColumnPairs.stream().filter(TableColumnPair::getIsWhere).collect(Collectors.toList());
            // The WHERE pairs are the input objects themselves, added after relabeling, so they
            // keep their own table alias.
            if (CollectionUtils.isNotEmpty(whereTableColumnPairList)) {
                selectColumnPairList.addAll(whereTableColumnPairList);
            }
        }
        return selectColumnPairList;
    }

    /**
     * 处理TableSelectItem 这里只返回字段名称，字段别名
     *
     * @param sqlSelectItem
     */
    public static List<TableColumnPair> handleTableSelectItem(SQLSelectItem sqlSelectItem, List<TableColumnPair> orgTableColumnPairs) {
        // Example: 'T.Name AS NM' gives alias 'nm'; a missing alias stays null, and the column's
        // own name is used later.
        SQLExpr expr = sqlSelectItem.getExpr();
        String alias = sqlSelectItem.getAlias();
        if (Objects.nonNull(alias)) {
            alias = alias.toLowerCase();
        }
        List<TableColumnPair> tableColumnPairs = new ArrayList<>();
        handleTableSelectExprItem(expr, alias, tableColumnPairs, orgTableColumnPairs);
        tableColumnPairs = tableColumnPairs.stream().filter(columnName -> StringUtils.isNotBlank(columnName.getColumnName())).collect(Collectors.toList());
        return tableColumnPairs;
    }

    /**
     * 处理select表达式，转换为TableColumnPair
     *
     * @param expr        sql Expr
     * @param tableColumnAlias 字段别名，无别名时为空
     * @param tableColumnPairs 返回字段集合 TableColumnPair
     */
    public static void handleTableSelectExprItem(SQLExpr expr, String tableColumnAlias,
                                                   List<TableColumnPair> tableColumnPairs, List<TableColumnPair> orgTableColumnPairs) {
        // This list is recomputed on every recursive call; if no input pair is a select column, no
        // expression can match and nothing is added.
        List<TableColumnPair> selectColumnPairList = orgTableColumnPairs.stream().filter(TableColumnPair::getIsSelect).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(selectColumnPairList)) {
            return;
        }
        TableColumnPair tableColumnPair=new TableColumnPair();
        if (expr instanceof SQLMethodInvokeExpr) {
            SQLMethodInvokeExpr methodInvokeExp = (SQLMethodInvokeExpr) expr;
            // 过滤忽略的函数
            if (ParseConstant.ignoreFunction.contains(methodInvokeExp.getMethodName())) {
                return;
            }
            // Unlike the ORDER BY lookup, the ignore list is compared with the name as written,
            // without lowercasing. Every argument is walked with the item's alias, so a
            // non-ignored call f(a.x, a.y) AS z yields two pairs, both aliased z.
            List<SQLExpr> arguments = methodInvokeExp.getArguments();
            for (SQLExpr argument : arguments) {
                handleTableSelectExprItem(argument, tableColumnAlias, tableColumnPairs,orgTableColumnPairs);
            }
        } else if (expr instanceof SQLPropertyExpr) {
            SQLPropertyExpr sqlPropertyExpr = (SQLPropertyExpr) expr;
            // owner.column 形式，owner 为表名或表别名；schema.table.column 取 table
            String owner = ((SQLName) sqlPropertyExpr.getOwner()).getSimpleName().toLowerCase();
            String columnName = sqlPropertyExpr.getName().toLowerCase();
            // 获取表字段
            TableColumnPair orgTableColumn = null;
            for (TableColumnPair columnPair : selectColumnPairList) {
                // The first pair wins whose table alias or table name equals the owner and whose
                // column name or alias equals the column. For owner.* any column of that owner
                // matches, giving a template for the star placeholder.
                if ((columnPair.getTableAlias().toLowerCase().equals(owner) ||
                        columnPair.getTableName().toLowerCase().equals(owner)) && (columnPair.getColumnName().toLowerCase().equals(columnName)
                        || columnPair.getColumnNameAlias().toLowerCase().equals(columnName) || columnName.equals("*"))) {
                    orgTableColumn = columnPair;
                    break;
                }
            }
            if (Objects.nonNull(orgTableColumn)) {
                // The match supplies the other properties; the column name, alias, select flag and
                // owner are then overwritten from the expression.
                BeanUtils.copyProperties(orgTableColumn, tableColumnPair);
                tableColumnPair.setIsSelect(true);
                tableColumnPair.setColumnName(sqlPropertyExpr.getName().toLowerCase());
                if (StringUtils.isNotBlank(tableColumnAlias)) {
                    tableColumnPair.setColumnNameAlias(tableColumnAlias);
                } else {
                    tableColumnPair.setColumnNameAlias(sqlPropertyExpr.getName().toLowerCase());
                }
                // The owner as written (alias or table name, lowercased) replaces the matched
                // pair's table alias.
                if (StringUtils.isNotBlank(owner)){
                    tableColumnPair.setTableAlias(owner);
                }
                tableColumnPairs.add(tableColumnPair);
            }

        } else if (expr instanceof SQLAllColumnExpr) {
            // *无法判断是哪个表的，表名和表别名都置空
            BeanUtils.copyProperties(selectColumnPairList.get(0), tableColumnPair);
            // The first select pair is only a template; blanking the table alias and table name
            // makes handleTableSelectList expand the star across every table.
            tableColumnPair.setIsSelect(true);
            tableColumnPair.setColumnName("*");
            tableColumnPair.setColumnNameAlias("*");
            tableColumnPair.setTableAlias("");
            tableColumnPair.setTableName("");
            tableColumnPairs.add(tableColumnPair);
        } else if (expr instanceof SQLCaseExpr) {
            SQLCaseExpr sqlCaseExpr = (SQLCaseExpr) expr;
            // Each WHEN branch's result and the ELSE branch are walked; the conditions are not.
            List<SQLCaseExpr.Item> items = sqlCaseExpr.getItems();
            for (SQLCaseExpr.Item item : items) {
                handleTableSelectExprItem(item.getValueExpr(), tableColumnAlias, tableColumnPairs,orgTableColumnPairs);
            }
            // A CASE without ELSE passes null here; null matches none of the branches, so the call
            // adds nothing.
            handleTableSelectExprItem(sqlCaseExpr.getElseExpr(), tableColumnAlias, tableColumnPairs,orgTableColumnPairs);
        } else if (expr instanceof SQLIdentifierExpr) {
            /*
             *  不带表别名的字段名，按字段别名匹配原始字段
             */
            SQLIdentifierExpr sqlIdentifierExpr = (SQLIdentifierExpr) expr;
            // Unlike the qualified case, there is no owner here, so the match ignores table names
            // and keeps the matched pair's own table alias.
            String columnName = sqlIdentifierExpr.getName().toLowerCase();
            // 获取表字段
            TableColumnPair orgTableColumn = null;
            // 可能存在重复字段，取第一个匹配的
            for (TableColumnPair columnPair : selectColumnPairList) {
               // The stored alias is compared with the lowercased name ignoring case.
               if ((columnPair.getColumnNameAlias().equalsIgnoreCase(columnName))){
                   orgTableColumn=columnPair;
                   break;
               }
            }
            if (Objects.nonNull(orgTableColumn)) {
                BeanUtils.copyProperties(orgTableColumn, tableColumnPair);
                tableColumnPair.setIsSelect(true);
                // Example: 'NAME AS n' matching the stored alias 'name' yields column 'name' with
                // alias 'n'.
                tableColumnPair.setColumnName(columnName);
                if (StringUtils.isNotBlank(tableColumnAlias)) {
                    tableColumnPair.setColumnNameAlias(tableColumnAlias);
                } else {
                    tableColumnPair.setColumnNameAlias(columnName);
                }
                tableColumnPairs.add(tableColumnPair);
            }
        }
    }

    /**
     * 处理select *
     * alias.* 或*
     *
     * @param tableAlias
     * @param orgColumns 原sql的Columns
     * @return
     */
    public static List<TableColumnPair> handleTableSelectAllList(String tableAlias, List<TableColumnPair> orgColumns, List<TableColumnPair> currentColumns) {
        // Builds copies of the input pairs that a star stands for. Example: input select pairs
        // t.a, t.b and u.c, with a current list holding t.a and the t.* placeholder, give only a
        // copy of t.b for alias t. For a blank alias they give copies of t.b and u.c, because a is
        // already selected.
        List<TableColumnPair> tableColumnPairs = new ArrayList<>();
        // 只添加 非where条件的、未在select中重复的、且满足所有列 或alias.* 的字段
        List<String> currentColumnNames = currentColumns.stream().filter(tableColumnPair -> tableColumnPair.getIsSelect()&&
                (StringUtils.isBlank(tableAlias)|| tableAlias.equalsIgnoreCase(tableColumnPair.getTableAlias()))).map(TableColumnPair::getColumnName).collect(Collectors.toList());
        // Already-selected columns are compared by column name only, within the same table alias
        // (ignoring case) or across all tables for a bare *.
        List<TableColumnPair> columnPairs = orgColumns.stream().filter(tableColumnPair -> tableColumnPair.getIsSelect() && !tableColumnPair.getIsWhere()&&
                (StringUtils.isBlank(tableAlias)|| tableAlias.equalsIgnoreCase(tableColumnPair.getTableAlias()))
                && !currentColumnNames.contains(tableColumnPair.getColumnName())).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(columnPairs)) {
            for (TableColumnPair columnPair : columnPairs) {
                // Copies leave the input pairs unchanged; a non-blank alias is written as given,
                // and a blank one keeps each pair's own alias.
                TableColumnPair tableColumnPair = new TableColumnPair();
                BeanUtils.copyProperties(columnPair, tableColumnPair);
                if (StringUtils.isNotBlank(tableAlias)) {
                    tableColumnPair.setTableAlias(tableAlias);
                }
                tableColumnPairs.add(tableColumnPair);
            }
        }
        return tableColumnPairs;
    }

}
