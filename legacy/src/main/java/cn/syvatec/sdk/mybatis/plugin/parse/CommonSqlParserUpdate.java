/*
 * Collects the columns written through placeholders in an UPDATE's SET list, numbering them in
 * placeholder order, then adds the columns of the WHERE clause found by CommonSqlParserWhere. The
 * SET numbering is handed on through the shared CommonSqlParser.whereIndex counter before the
 * WHERE clause is parsed, and every returned pair is flagged as a WHERE column.
 */
package cn.syvatec.sdk.mybatis.plugin.parse;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.expr.SQLVariantRefExpr;
import com.alibaba.druid.sql.ast.statement.SQLUpdateSetItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * @className: CommonSqlParserUpdate
 * @description: 加解密sql解析
 */
@Service
public class CommonSqlParserUpdate {
    private static final Logger log = LoggerFactory.getLogger(CommonSqlParserUpdate.class);
    @Value("${encrypt.version:}")
    private String systemVersion;

    @Autowired
    TableConfigUtil tableConfigUtil;

    /**
     * 处理tableUpdate
     *
     * @param setItems            sql update set 项
     * @param orgTableColumnPairs 原始的表字段
     */
    public static List<TableColumnPair> handleTableUpdate(List<SQLUpdateSetItem> setItems, SQLExpr where, List<TableColumnPair> orgTableColumnPairs) {
        // An UPDATE without a WHERE clause, or with nothing to match against, yields an empty
        // list.
        if (CollectionUtils.isEmpty(setItems) || CollectionUtils.isEmpty(orgTableColumnPairs) || Objects.isNull(where)) {
            return Collections.emptyList();
        }
        List<TableColumnPair> columnPairList = new ArrayList<>();
        int whereIndex = 0;
        for (SQLUpdateSetItem setItem : setItems) {
            // SET items holding literals or other expressions neither produce pairs nor take an
            // index.
            if (setItem.getValue() instanceof SQLVariantRefExpr) {
                // 参数占位符，记录其参数顺序
                String columnName = setItem.getColumn().toString();
                // Only the part after the first dot is kept, so 't.col' becomes 'col'.
                if (columnName.contains(".")) {
                    String[] split = columnName.split("\\.");
                    columnName = split[1];
                }
                // 列名大小写可能不一致
                for (TableColumnPair orgTableColumnPair : orgTableColumnPairs) {
                    // A pair matches when the column is written exactly as its alias, or as the
                    // alias's all-lowercase or all-uppercase form; every matching pair is copied
                    // with the same index.
                    if (orgTableColumnPair.getColumnNameAlias().equals(columnName) ||
                            orgTableColumnPair.getColumnNameAlias().toLowerCase().equals(columnName) ||
                            orgTableColumnPair.getColumnNameAlias().toUpperCase().equals(columnName)
                    ) {
                        TableColumnPair tableColumnPair=new TableColumnPair();
                        BeanUtils.copyProperties(orgTableColumnPair,tableColumnPair);
                        tableColumnPair.setIsWhere(true);
                        tableColumnPair.setParamWhereIndex(whereIndex);
                        columnPairList.add(tableColumnPair);
                    }
                }
                // Each placeholder takes one index, whether or not its column matched a pair.
                whereIndex++;
            }
        }
        // 这里是set的情况whereIndex自增了，下面就基于这个自增了
        CommonSqlParser.whereIndex.set(whereIndex + 1);
        // Example: SET a = ?, b = 'x', c = ? gives a index 0 and c index 1, leaves whereIndex at 2
        // and stores 3 before this call.
        List<TableColumnPair> whereTableColumnPairs = CommonSqlParserWhere.handleTableWhereList(where, orgTableColumnPairs);
        if (CollectionUtils.isNotEmpty(whereTableColumnPairs)) {
            for (TableColumnPair whereTableColumnPair : whereTableColumnPairs) {
                // WHERE pairs follow the SET pairs in the result.
                whereTableColumnPair.setIsWhere(true);
            }
            columnPairList.addAll(whereTableColumnPairs);
        }
        return columnPairList;
    }


}
