/*
 * After a bill conversion, fills prices on the target bills by calling the quote service for each
 * quote organization that has auto-quote turned on. afterConvert reads the org's auto-quote
 * parameter (sales or purchase, by the target app id), caches it per org, and groups the
 * qualifying bills by org; autoQuote then runs once per group. Within autoQuote, checkPostion must
 * run before setBillPkValue and the row checks, because it sets the shared fields pricePosition
 * and schemeEntry that they read. Only bills or entry rows whose price fields are all zero or
 * empty are written back, unless an entry row's quote result asks for overwrite.
 */
package kd.scmc.plat.formplugin.pricemodel.autoQuote;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.scmc.plat.business.helper.pricemodel.helper.FetchPriceHelper;
import kd.scmc.plat.business.helper.pricemodel.helper.PriceParameterHelper;
import kd.scmc.plat.mservice.api.price.QuoteService;
import kd.scmc.plat.mservice.price.QuoteServiceImpl;

public class SCMCBillConvertQuotePlugin extends AbstractConvertPlugIn {

    //要取价的价格 在 表头 还是 表体（方案分录处）
    private String pricePosition;
    /**
     * Key of the entry collection that holds entry-level prices: the second-to-last dot segment of
     * a result field path. It stays null until an entry-level result field has been seen.
     */
    private String schemeEntry;

    private static String HEAD_FLAG ="header";
    private static String ENTRY_FLAG ="entry";

    private static final Log log  = LogFactory.getLog(SCMCBillConvertQuotePlugin.class);

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        // Target bills are looked up by the target main type's string form as entity key.
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(this.getTgtMainType().toString());
        BillEntityType tgtMainType = this.getTgtMainType();
        String appId =  tgtMainType.getAppId();
        // Org pk to auto-quote flag, so that several bills of one org read the parameter once.
        Map<Long ,Boolean>  paramCache = new HashMap<>(16);

        // Only orgs whose auto-quote flag is true get an entry here, with their bills in
        // conversion order.
        Map<Long ,List<DynamicObject>> orgToBills = new HashMap<>(16);

        log.info(getLogMsg( "下推自动取价开始" ));
        for (ExtendedDataEntity entity : entitys) {
            DynamicObject bill = entity.getDataEntity();
            DynamicObject org = (DynamicObject) bill.get(getQuoteOrgField());
            // A bill without a quote organization is left unpriced.
            if (org == null) {
                continue;
            }

            //同一个组织 多张单据时 下游只查询一次参数
            paramCache.computeIfAbsent((Long) org.getPkValue(),key->{

               // For an app id other than "sm" or "pm", or a missing parameter, the flag falls
               // back to false; the cast assumes the helper returns a Boolean.
               Object param = null;
                if ("sm".equals(appId)){
                    log.info(getLogMsg("销售"));
                    param =  PriceParameterHelper.getSmAppParameter((Long) org.getPkValue(), "isautoquote");
                }
                if("pm".equals(appId)){
                    log.info(getLogMsg( "采购" ));
                    param =  PriceParameterHelper.getPmAppParameter((Long) org.getPkValue(), "isautoquote");
                }

                if(param == null){
                    log.info(getLogMsg( "NULL" ));
                    param = Boolean.FALSE;
                }
                return (Boolean) param;
            });


           boolean isAutoQuote  = paramCache.get(org.getPkValue());

            if (!isAutoQuote) {
                log.info(getLogMsg( "end" ));
                continue;
            }
            log.info(getLogMsg( "真正开始自动下推取价" ));

            List<DynamicObject> billList = orgToBills.computeIfAbsent((Long) org.getPkValue(), key -> {
                return  new ArrayList<>();
            });
            billList.add(bill);
        }


        // One autoQuote call per org with that org's bills.
        orgToBills.forEach((k,v)-> autoQuote(k,v.toArray(new DynamicObject[v.size()]),tgtMainType));


        log.info(getLogMsg( "下推自动取价结束" ));
    }





    /**
     * Hook for subclasses; by default the quote org is the target type's main org field.
     */
    protected String getQuoteOrgField(){
        return this.getTgtMainType().getMainOrg();
    }

    @SuppressWarnings("unchecked")
    private void autoQuote(Long orgID, DynamicObject[] bills, EntityType tgtMainType) {

        List<String> resultFileds = null;

        //第一步 获取要确定取哪些价格
        //1.要取那些价格字段   key+result
        log.info(getLogMsg( "真正开始自动下推取价" ));
        QuoteService service = new QuoteServiceImpl();
        // The per-org map's "result" entry lists the result field paths the quote scheme fills;
        // without it nothing is quoted for this org.
        Map<Long, Map<String, Object>> priceMapKey = service.queryMapKeyIgnoreExp(new Long[]{orgID}, tgtMainType.getName());
        if (priceMapKey != null && priceMapKey.get(orgID) != null && priceMapKey.get(orgID).get("result") != null) {
            resultFileds = (List<String>) priceMapKey.get(orgID).get("result");
        }
        if (resultFileds == null) {
            return;
        }
        log.info( getLogMsg( "获取了键值" ));
        //唯一价格字段
        List<String> priceFileds = checkPostion(resultFileds);

        //要取价的单据
        Map<Long, DynamicObject> pkToBill = new HashMap<>(bills.length);
        //表体要取的分录
        Map<Long, List<Integer>> entryQuoteRows = new HashMap<>(bills.length);
        //表头是否要取价
        Map<Long, Boolean> headQuote = new HashMap<>(bills.length);



        for (DynamicObject bill : bills) {
            // Each bill and its scheme entry rows get an id first, because the quote result keys
            // start with the bill pk.
            Long pk = setBillPkValue(bill);
            pkToBill.put(pk, bill);

            //如果结果字段取的是表头
            if (this.pricePosition.equals(HEAD_FLAG)) {
                headQuote.put(pk, isHeadQuote(bill, priceFileds));
            }

            //如果结果字段取的是表体
            if (this.pricePosition.equals(ENTRY_FLAG)) {
                List<Integer> seqs = getEntryQuoteRows(bill, priceFileds);
                entryQuoteRows.put(pk, seqs);

            }

        }

        //要取价了
        log.info(getLogMsg("开始取价" ));
        Map<Long, List<DynamicObject>> billMap = new HashMap<>();
        billMap.put(orgID, Arrays.asList(bills));
        // Bills are passed grouped under this single org, matching the key map queried above.
        Map<Long, List<Map<String, Object>>> propertiesMap = FetchPriceHelper.buildMap4Entry(priceMapKey, billMap);

        Map<String, Object> quoteParam = new HashMap<>();
        quoteParam.put("auto", "1");


        Map<Long, Map<String, Object>> priceTotalMap = service.quoteByMapIgnoreExpWithParam(propertiesMap, tgtMainType.getName(), quoteParam);


        Map<String, Object> priceMap = priceTotalMap.get(orgID);

        // A missing org result or success=false aborts this org with only a log line; bills
        // already given ids keep them.
        if (priceMap == null || (priceMap != null && Boolean.FALSE.equals(priceMap.get("success")))) {
            log.info(new StringBuilder("orgid=").append(orgID).append(" ").append(getLogMsg("取价异常")).toString());
            return;
        }

        //设置价格
        log.info(getLogMsg("填充价格" ));
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(tgtMainType.getName());

        Map<String, IDataEntityProperty> allFields = mainEntityType.getAllFields();

        priceMap.forEach((k, v) -> {
            // Keys are split on "$$": two parts mean billId$$field (header), four parts mean
            // billId, a second part, row seq and field (entry). For example "1001$$x$$3$$price"
            // sets price on row seq 3 of bill 1001.
            String[] fileds = k.split("\\$\\$");
            //可能是表头
            if (fileds.length == 2) {
                Long billID = Long.valueOf( fileds[0]);
                String resultField = fileds[1];
                IDataEntityProperty filedProperty = allFields.get(resultField);
                // headQuote is empty when prices are entry-level, so header results are then
                // ignored.
                if (pkToBill.get(billID) != null && headQuote.size() > 0 && headQuote.get(billID)) {
                    DynamicObject bill = pkToBill.get(billID);
                    setPriceValue(filedProperty, bill, resultField, v, mainEntityType);
                }
            } else if (fileds.length == 4) {
                //可能是表体
                Long billID =Long.valueOf( fileds[0]);
                int seq = Integer.parseInt(fileds[2]);
                String resultField = fileds[3];

                IDataEntityProperty filedProperty = allFields.get(resultField);

                boolean setting = false;

                //是否覆盖字段本身不填充
                if (!"iscover".equals(resultField)) {
                    //同一分录行的是否覆盖键
                    String iscover_Key = new StringBuilder(fileds[0]).
                            append("$$").append(fileds[1]).append("$$")
                            .append(fileds[2]).append("$$").append
                                    ("iscover").toString();

                    Object iscover_value = priceMap.get(iscover_Key);

                    // An iscover value of "B" writes the price even if the row already has a
                    // non-zero price; otherwise only rows collected by getEntryQuoteRows are
                    // filled.
                    if (iscover_value != null && "B".equals(iscover_value.toString())) {
                        setting = true;
                    } else if (entryQuoteRows.get(billID) != null && entryQuoteRows.get(billID).contains(seq)) {
                        setting = true;
                    }
                }

                if (setting && pkToBill.get(billID) != null) {
                    // seq is 1-based, so row seq n is taken at index n-1; this relies on rows
                    // being stored in seq order from 1.
                    DynamicObject entryInfo = pkToBill.get(billID).getDynamicObjectCollection(schemeEntry)
                            .get(seq - 1);
                    setPriceValue(filedProperty, entryInfo, resultField, v, mainEntityType);
                }
            }
        });

    }



    /**
     * Deduplicates the result paths keeping first occurrence, then decides the price position from
     * the first path only. "price" means header; "billentry.price" means entry, with schemeEntry
     * "billentry" and field "price". An empty list fails at get(0).
     */
    private List<String> checkPostion(List<String> resultFileds) {

        //去重
        List<String> resultTotalFields = new ArrayList<>();
        resultFileds.forEach(p -> {
            if (!resultTotalFields.contains(p)) {
                resultTotalFields.add(p);
            }
        });

        String firstField = resultTotalFields.get(0);

        if (firstField.split("\\.").length == 1) {
            this.pricePosition = HEAD_FLAG;
        } else {
            this.pricePosition = ENTRY_FLAG;
        }


        //校验 价格是唯一的
        List<String> priceTotalFields = new ArrayList<>();
        //如果是表头就简单的获取字段
        if (HEAD_FLAG.equals(this.pricePosition)) {
            priceTotalFields = resultTotalFields;

        } else {
            //表体取最后一段作为字段名，并记录分录标识
            for (int i = 0; i < resultTotalFields.size(); i++) {
                String r = resultTotalFields.get(i);
                String[] resultField = r.split("\\.");
                priceTotalFields.add(resultField[resultField.length - 1]);
                // schemeEntry ends up as the entry segment of the last path, so all entry paths
                // are expected to share one entry.
                this.schemeEntry = resultField[resultField.length - 2];
            }
        }
        return priceTotalFields;
    }


    /**
     * Returns true only when no price field holds a non-zero BigDecimal; null or non-decimal
     * values count as unpriced.
     */
    private boolean isHeadQuote(DynamicObject curObj, List<String> priceFileds) {
        boolean needQuote = true;
        for (String filed : priceFileds) {
            if (curObj.get(filed) instanceof BigDecimal
                    && ((BigDecimal) curObj.get(filed)).compareTo(BigDecimal.ZERO) != 0) {
                needQuote = false;
                break;
            }
        }
        return needQuote;
    }

    /**
     * Collects the seq of each row whose price fields are all zero, null or non-decimal; a row
     * with any non-zero price is skipped.
     */
    private List<Integer> getEntryQuoteRows(DynamicObject bill, List<String> priceFileds) {
        //校验 分录行 哪些需要取价
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection(this.schemeEntry);
        List<Integer> rows = new ArrayList<>();
        entryLoop:
        for (DynamicObject entryInfo : entrys) {
            for (String filed : priceFileds) {
                if (entryInfo.get(filed) instanceof BigDecimal
                        && ((BigDecimal) entryInfo.get(filed)).compareTo(BigDecimal.ZERO) != 0) {
                    continue entryLoop;
                }
            }
            rows.add(entryInfo.getInt("seq"));
        }
        return rows;
    }

    /**
     * Base data fields need an object, not a raw id, so they are routed to setBaseDataFiled; other
     * values are set as returned.
     */
    private void setPriceValue(IDataEntityProperty filedProperty, DynamicObject entryInfo, String resultField, Object v, MainEntityType mainEntityType) {
        if (filedProperty instanceof BasedataProp) {
            setBaseDataFiled(entryInfo, resultField, v, mainEntityType);
        } else {
            entryInfo.set(resultField, v);
        }
    }

    /**
     * Builds a bare object of the referenced type carrying only the returned id and sets it on the
     * field.
     */
    private void setBaseDataFiled(DynamicObject curObj, String filed, Object value, EntityType tgtMainType) {
        BasedataProp prop = (BasedataProp) tgtMainType.findProperty(filed);
        EntityType entityType = (EntityType) prop.getComplexType();
        DynamicObject object = new DynamicObject(entityType);
        object.set("id", value);
        curObj.set(filed, object);

    }


    /**
     * Entry rows get ids only when schemeEntry is already known, i.e. when prices are entry-level.
     */
    private Long setBillPkValue(DynamicObject bill) {
        //1.生成pk
        Long pk = genPKValue(bill);

        //2.为分录行生成pk（表头取价时没有方案分录）
        if (this.schemeEntry != null) {
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection(this.schemeEntry);
            for (DynamicObject entryInfo : entrys) {
                genPKValue(entryInfo);
            }
        }

        return pk;
    }

    /**
     * A non-null, non-zero pk is kept; otherwise a new global long id is written to "id" and
     * returned.
     */
    private Long genPKValue(DynamicObject curObj) {
        if (curObj.getPkValue() != null && !Long.valueOf("0").equals(curObj.getPkValue())) {
            return (Long) curObj.getPkValue();
        } else {
            curObj.set("id", DBServiceHelper.genGlobalLongId());
            return (Long) curObj.get("id");
        }
    }

    /**
     * Prefixes every log message with a fixed marker so this plugin's lines can be found together.
     */
    private String  getLogMsg(String msg){
        return new StringBuilder("PPPPPPPP").append(msg).toString();
    }

}
