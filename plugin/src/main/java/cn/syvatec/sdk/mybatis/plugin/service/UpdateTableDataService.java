/*
 * Declares two update operations, each of which receives its whole payload as one JSON string and
 * leaves parsing and row matching to the implementation.
 */
package cn.syvatec.sdk.mybatis.plugin.service;

public interface UpdateTableDataService {
    void updateBdcQlr(String UpdateBdcQlrJson);

    /**
     * 此方法一般作为固定方法：usage:orderBy('id').limit(0, 5).update(data)
     * 如果有特殊使用，数组或者单个json实体中需要对应的存放或者处理key:queryMaps  value:查询条件，或者如果是where语句也需要自建
     * <p>
     * [{
     * 'queryMaps':
     * [{
     * 'id': '1'
     * }]
     */
    void updateGdQlr(String UpdateGdQlrJson);
}
