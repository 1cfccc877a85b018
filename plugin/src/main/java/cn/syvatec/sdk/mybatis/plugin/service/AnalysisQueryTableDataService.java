/*
 * Declares eleven query operations. Each takes one untyped Map of criteria and returns an untyped
 * List of rows. The interface fixes no key names, row shape or call order, so implementations and
 * callers have to agree on those between themselves.
 */
package cn.syvatec.sdk.mybatis.plugin.service;

import java.util.List;
import java.util.Map;

/**
 * Because Map and List are raw types, the compiler checks neither the criteria keys nor the
 * element type of the results.
 */
public interface AnalysisQueryTableDataService {

    /*
   * 离婚析产中心组（房产证）
   */
    List queryBdcdjbBdcFdcqData(Map qlrGjMap);

    /*
     * 离婚析产中心组（抵押证明）
     */
    List queryBdcdjbBdcDyqData(Map qlrGjMap);
    /*
     * 离婚析产中心组（抵押信息）
     */
    List queryBdcdjbBdcDyaqData(Map qlrGjMap);
    /*
     * 离婚析产中心组（预告证明）
     */

    List queryBdcdjbBdcYgData(Map qlrGjMap);
    /*
     * 离婚析产中心组（查封信息）
     */

    List queryBdcdjbBdcYyData(Map qlrGjMap);
    /*
     * 离婚析产中心组（产权来源）
     */

    List queryBdcZsList(Map qlrGjMap);
    /*
     * 查询工作流实例列表
     */
    List queryWorkFlowInstanceList(Map qlrGjMap);

    /*
    * 查询不动产所有有权人相关信息
    *
    * */
    List queryBdcFwqszmdData(Map qlrGjMap);

    /*
    * 查询共有人相关土地信息 gdQlr  gdZd
    * */
    List queryBdcFwqszmdGdTdsyqData(Map qlrGjMap);
    /*
    * 查询权利人、义务人关系表相关信息 bdc_qlr xs_bdcdy_qlr_ywr_gx  bdc_ywr
    * */
    List queryBdcBdcdyQlrYwrData(Map qlrGjMap);

    /*
   * 查询不动产单元相关信息（财产共有人信息）
   * */
    List queryBdcgyrxxCptData(Map qlrGjMap);
}
