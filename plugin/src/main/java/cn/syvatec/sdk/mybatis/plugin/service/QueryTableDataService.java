package cn.syvatec.sdk.mybatis.plugin.service;

import java.util.List;

/**
 * Lookups filtered by the string arguments, each returning a raw List whose element type the
 * implementation decides. The grouped variants order their parameters differently: groupFlag comes
 * before sortField in queryGroupBbcQlrList but after it in queryMulGroupBdcQlrList, and both also
 * take an isQuery flag.
 */
public interface QueryTableDataService {
    /**
     * @param bdcdyh  过滤使用
     * @param qlrmc   过滤使用
     * @param zjh     过滤使用
     * @return trans: bdcdyh,qlrmc,zjh
     * <p>
     * 参数说明：
     * zjlx、zjh、sjsj 过滤时间，zjh增加主体证件号过滤
     * 查询bdc_qlr表，返回结果 "bdcdyh","qlrmc","zjh","zjlx","zfzhhzjdm","sjsj"
     */
    List queryBdcQlrList(String bdcdyh, String qlrmc, String zjh);

    /**
     * @param bdcdyh      过滤使用
     * @param qlrmc       过滤使用
     * @param zjh         过滤使用
     * @param groupFlag   是否需要分组
     * @param sortField   排序字段-否则查询的时候默认进行了sjsj排序
     * @param trans:      bdcdyh,qlrmc
     *                    <p>
     *                    参数说明：
     *                    zjlx、zjh、sjsj 过滤时间，zjh增加主体证件号过滤
     *                    分组：res.groupBy('bdcdyh');
     *                    分组并排序：res.orderBy('sjsj');
     *                    查询bdc_qlr表：返回结果："qlrmc","zjh"
     */
    List queryGroupBbcQlrList(String bdcdyh, String qlrmc, String zjh, boolean groupFlag, String sortField, boolean isQuery);

    /**
     * @param bdcdyh      过滤使用
     * @param qlrmc       过滤使用
     * @param zjh         过滤使用
     * @param sortField   排序字段-否则查询的时候默认进行了sjsj排序
     * @param groupFlag   是否需要分组
     * @param distinctFlag 是否需要去重
     * @param trans:      bdcdyh,qlrmc
     *                    <p>
     *                    参数说明：
     *                    zjlx、zjh、sjsj 过滤时间，zjh增加主体证件号过滤
     *                    查询gd_qlr表：返回结果："qlrmc","zjh"
     */
    List queryMulGroupBdcQlrList(String bdcdyh, String qlrmc, String zjh, String sortField, boolean groupFlag, boolean isQuery,boolean distinctFlag);

    /**
     * @param bdcqzh describe 过滤使用
     */
    List queryBdcBdcqzEditZhBdcqzList(String bdcqzh);

    /**
     * @param gdbh       describe 过滤使用
     * @param qlrmc       describe 过滤使用
     * @return trans: gdbh
     * <p>
     * 参数说明：
     * 查询gd_qlr表，返回结果 "qlrmc"
     */
    List queryGdQlrList(String gdbh, String qlrmc);

    /**
     * @param bdcdyh describe 过滤使用
     * @param qlrmc  describe 过滤使用
     * @param zjh    describe 过滤使用
     * @return trans: zjlx
     * <p>
     * 参数说明：
     * zjlx、zjh 过滤时间，增加主体证件号过滤
     * 过滤：qlrmc
     * 查询bdc_zs表，返回结果 "bdcdyh","zsbh","qlrmc","zjh"
     */
    List queryBdcZsQlrList(String bdcdyh, String qlrmc, String zjh);

    /**
     * @param bdcdyh describe 过滤使用
     * @param qlrmc  describe 过滤使用
     * @return trans: zjh
     * <p>
     * 参数说明：
     * 过滤：qlrmc
     * 查询bdc_djb表，返回结果 "bdcdyh","djlx","djyy","bdcqzh","gzwh","djsj"
     * 两表联合查询：
     * bdcdyh : bdc_zs表（字段：bdcdyh、zsbh、qlrmc、zjh,"zjlx")
     * -----------------最后合在一起 "bdcdyh","zsbh","qlrmc","zjh"
     */
    List queryBdcDjbList(String bdcdyh, String qlrmc);

    /**
     * @param sqbh describe 过滤使用
     * @param qlrmc  describe 过滤使用
     * @return trans: zjh
     *
     * 查询bdc_sqsb表，返回结果 "bdcdyh"
     * 两表联合查询：
     * bdcdyh : bdc_qlr表（字段：sqbh、qlrmc,"zjh")
     * -----------------最后合在一起 "bdcdyh"
     */
    List queryPrintBdcSqsBdcQlrList(String sqbh, String qlrmc);

    /**
     * Takes bdcdyh, qlrmc and zjh in the same order as queryBdcQlrList and queryBdcZsQlrList, so
     * the same three filter values can be passed straight through.
     */
    List queryEditBdcSjdCptDataList(String bdcdyh, String qlrmc, String zjh);
}
