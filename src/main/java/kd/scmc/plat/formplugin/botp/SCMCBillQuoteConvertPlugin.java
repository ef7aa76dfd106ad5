/*
 * Fills prices into bills produced by a conversion, for orgs whose sales or purchase application
 * parameter turns on automatic quoting. afterConvert groups the converted bills by main org and
 * calls autoQuote once per org. autoQuote reads that org's quote result fields, and checkPostion
 * decides whether prices live on the bill header or in one entry collection; it records that in
 * the pricePosition and schemeEntry fields, which later steps read. Only headers or entry rows
 * whose price fields are all zero get written. Each bill and row is given a primary key so the
 * quote service's results can be routed back to it.
 */
package kd.scmc.plat.formplugin.botp;

import java.math.BigDecimal;
import java.util.ArrayList;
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
import kd.bos.servicehelper.DBServiceHelper;
import kd.scmc.plat.business.helper.pricemodel.helper.PriceParameterHelper;
import kd.scmc.plat.business.helper.pricemodel.helper.QuoteHelper;
import kd.scmc.plat.mservice.api.price.QuoteService;
import kd.scmc.plat.mservice.price.QuoteServiceImpl;

public class SCMCBillQuoteConvertPlugin extends AbstractConvertPlugIn {

    /**
     * Either HEAD_FLAG or ENTRY_FLAG, set by checkPostion for the current autoQuote call; it picks
     * which of the two per-bill maps gets filled.
     */
    private String pricePosition;
    /**
     * Key of the entry collection holding the prices, taken from the quote result fields; it stays
     * unset while only header fields have been seen.
     */
    private String schemeEntry;

    private static String HEAD_FLAG = "header";
    private static String ENTRY_FLAG = "entry";

    public static final String SPLIT = "\\.";


    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        // The converted target bills are found under the target main entity type's key.
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(getTgtMainType().toString());
        BillEntityType tgtMainType = getTgtMainType();
        String appId = tgtMainType.getAppId();
        // Caches the auto-quote flag per org id, so the parameter is read once per org however
        // many bills share it.
        Map<Long,Boolean> paramCache = new HashMap<>();
        Map<Long, List<DynamicObject>> orgToBills = new HashMap<>();
        for (ExtendedDataEntity entity : entitys) {
            DynamicObject bill = entity.getDataEntity();
            DynamicObject org = (DynamicObject)bill.get(tgtMainType.getMainOrg());
            if(org!=null){
                // Only the "sm" and "pm" apps have a parameter read. Any other app, or a missing
                // parameter, counts as false, so those bills are never quoted.
                paramCache.computeIfAbsent((Long) org.getPkValue(), key -> {
                    Object param = null;
                    if ("sm".equals(appId)){
                        param = PriceParameterHelper.getSmAppParameter((Long) org.getPkValue(), "isautoquote");
                    }
                    if("pm".equals(appId)){
                        param = PriceParameterHelper.getPmAppParameter((Long) org.getPkValue(), "isautoquote");
                    }
                    if(param==null){
                        param = Boolean.FALSE;
                    }
                    return (Boolean) param;
                });
                boolean isAutoQuote = paramCache.get(org.getPkValue());
                if(isAutoQuote){
                    // Only bills whose org has auto-quote on are collected; bills with no main org
                    // are skipped entirely.
                    List<DynamicObject> billList = orgToBills.computeIfAbsent((Long) org.getPkValue(), key -> new ArrayList<>());
                    billList.add(bill);
                }
            }
        }
        // One autoQuote call per org, because quote fields and quote results are resolved per org.
        orgToBills.forEach((k, v) -> autoQuote(k, v.toArray(new DynamicObject[v.size()]), tgtMainType));
    }

    /**
     * 自动匹配报价模型
     */
    private void autoQuote(Long orgID, DynamicObject[] bills, EntityType tgtMainType) {
        // A null list means no quote result fields for this org and bill type, so nothing is
        // priced.
        List<String> resultFileds = QuoteHelper.getResultFiled(orgID, tgtMainType.getName());
        if (resultFileds == null)
            return;
        /*
         * 拼装价格字段,包括单据头和单据体字段，用于判断是否需要自动报价
         */
        List<String> priceFileds = checkPostion(resultFileds);

        // These maps are keyed by bill primary key, which is how the quote service's result keys
        // point back to bills.
        Map<Long, DynamicObject> pkToBill = new HashMap<>(bills.length);
        Map<Long, List<Integer>> entryQuoteRows = new HashMap<>(bills.length);
        Map<Long, Boolean> headQuote = new HashMap<>(bills.length);

        for (DynamicObject bill : bills) {
            // Keys must exist before quoting: a new bill with id 0 gets a generated id, and so do
            // its entry rows.
            Long pk = setBillPkValue(bill);
            pkToBill.put(pk, bill);
            if (pricePosition.equals(HEAD_FLAG)) {
                headQuote.put(pk, isHeadQuote(bill, priceFileds));
            }
            if (pricePosition.equals(ENTRY_FLAG)) {
                List<Integer> seqs = getEntryQuoteRows(bill, priceFileds);
                entryQuoteRows.put(pk, seqs);
            }

        }
        QuoteService service = new QuoteServiceImpl();
        // The third argument is passed as false. The map's keys encode bill, row and field, and
        // its values are the prices or reference ids.
        Map<String, Object> priceMap = service.quoteByDynObj(orgID, bills, tgtMainType.getName(), false);
        // Only the string "false" aborts; a missing "success" key or any other value carries on to
        // apply results.
        if ("false".equals(priceMap.get("success"))) {
            return;
        }
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(tgtMainType.getName());
        Map<String, IDataEntityProperty> allFields = mainEntityType.getAllFields();
        priceMap.forEach((k, v) -> {
            // Two-part keys are billId$$field for header prices. Four-part keys are
            // billId$$?$$seq$$field for entry prices, and their second part is not read. For
            // example, "1001$$x$$3$$price" targets row seq 3 of bill 1001. Keys with other part
            // counts are ignored.
            String[] fileds = k.split("\\$\\$");
            if (fileds.length == 2) {
                Long billID = Long.valueOf(fileds[0]);
                String resultField = fileds[1];
                IDataEntityProperty filedProperty = allFields.get(resultField);
                // headQuote is only filled in header mode, so the size check keeps header results
                // from being applied in entry mode.
                if (pkToBill.get(billID) != null && headQuote.size() > 0 && headQuote.get(billID)) {
                    DynamicObject bill = pkToBill.get(billID);
                    setPriceValue(filedProperty, bill, resultField, v, mainEntityType);
                }
            } else if (fileds.length == 4) {
                Long billID = Long.valueOf(fileds[0]);
                int seq = Integer.parseInt(fileds[2]);
                String resultField = fileds[3];
                IDataEntityProperty filedProperty = allFields.get(resultField);
                if (pkToBill.get(billID) != null && entryQuoteRows.size() > 0 && entryQuoteRows.get(billID).contains(seq)) {
                    // Row seq is taken as 1-based and in collection order, so seq 3 is read at
                    // index 2.
                    DynamicObject entryInfo = pkToBill.get(billID).getDynamicObjectCollection(schemeEntry).get(seq - 1);
                    setPriceValue(filedProperty, entryInfo, resultField, v, mainEntityType);
                }
            }
        });
    }


    /**
     * 报价服务返回结果价格在单据头或单据体标识
     */
    private List<String> checkPostion(List<String> resultFileds) {
        // 获取配置的价格序列
        List<String> resultTotalFields = new ArrayList<>();
        // Removes duplicate fields while keeping the first-seen order.
        resultFileds.forEach(p -> {
            if (!resultTotalFields.contains(p)) {
                resultTotalFields.add(p);
            }
        });
        // Only the first field decides the mode. "price" has no dot and means header, while
        // "e.price" means entry.
        String firstField = resultTotalFields.get(0);
        if (firstField.split(SPLIT).length == 1) {
            pricePosition = HEAD_FLAG;
        } else {
            pricePosition = ENTRY_FLAG;
        }
        List<String> priceTotalFields = new ArrayList<>();
        if (HEAD_FLAG.equals(pricePosition)) {
            priceTotalFields = resultTotalFields;
        } else {
            // In entry mode only the last dotted part is kept as the field, and the part before it
            // becomes schemeEntry. For "e.price", the field is "price" and schemeEntry is "e". If
            // fields name different entries, the last one wins.
            for (int i = 0; i < resultTotalFields.size(); i++) {
                String r = resultTotalFields.get(i);
                String[] resultField = r.split(SPLIT);
                priceTotalFields.add(resultField[resultField.length - 1]);
                schemeEntry = resultField[resultField.length - 2];
            }
        }
        return priceTotalFields;
    }

    /**
     * 判断单据头价格字段是否需要自动报价
     */
    private boolean isHeadQuote(DynamicObject curObj, List<String> priceFileds) {
        // A header needs a quote unless some price field holds a non-zero BigDecimal.
        // Non-BigDecimal or null values are ignored, and an empty field list yields true.
        boolean needQuote = true;
        for (String filed : priceFileds) {
            if (curObj.get(filed) instanceof BigDecimal)
                if (((BigDecimal) curObj.get(filed)).compareTo(BigDecimal.ZERO) != 0) {
                    needQuote = false;
                    break;
                }
        }
        return needQuote;
    }

    /**
     * 判断单据体里哪些行的价格字段需要自动报价
     */
    private List<Integer> getEntryQuoteRows(DynamicObject bill, List<String> priceFileds) {
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection(schemeEntry);
        List<Integer> rows = new ArrayList<>();
        // Same rule per row: a row is listed unless one of its BigDecimal price fields is
        // non-zero.
        for (DynamicObject entryInfo : entrys) {
            boolean needQuote = true;
            for (String filed : priceFileds) {
                if (entryInfo.get(filed) instanceof BigDecimal) {
                    if (((BigDecimal) entryInfo.get(filed)).compareTo(BigDecimal.ZERO) != 0) {
                        needQuote = false;
                        break;
                    }
                }
            }
            if (needQuote) {
                // Rows are identified by their "seq" value, matching the seq part of the quote
                // result keys.
                rows.add(entryInfo.getInt("seq"));
            }
        }
        return rows;
    }

    private void setPriceValue(IDataEntityProperty filedProperty, DynamicObject entryInfo, String resultField, Object v, MainEntityType mainEntityType) {
        // Reference (basedata) fields get an object built from the returned id; other fields are
        // set only when the result is a BigDecimal, and anything else is dropped.
        if (filedProperty instanceof BasedataProp) {
            setBaseDataFiled(entryInfo, resultField, v, mainEntityType);
        } else {
            if (v instanceof BigDecimal) {
                entryInfo.set(resultField, v);
            }
        }
    }

    private void setBaseDataFiled(DynamicObject curObj, String filed, Object value, EntityType tgtMainType) {
        BasedataProp prop = (BasedataProp) tgtMainType.findProperty(filed);
        EntityType entityType = (EntityType) prop.getComplexType();
        // A new object of the reference type carrying just the id is assigned, and no other
        // properties of the referenced record are loaded here.
        DynamicObject object = new DynamicObject(entityType);
        object.set("id", value);
        curObj.set(filed, object);
    }

    /**
     * 生成单据和单据体行的主键
     */
    private Long setBillPkValue(DynamicObject bill) {
        Long pk = genPKValue(bill);
        // Header prices set no schemeEntry, and then there are no entry rows to key.
        if (schemeEntry != null) {
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection(schemeEntry);
            for (DynamicObject entryInfo : entrys) {
                genPKValue(entryInfo);
            }
        }
        return pk;
    }

    private Long genPKValue(DynamicObject curObj) {
        // An existing non-zero Long key is kept; null or 0 gets a new global long id, which is
        // written into "id" and returned.
        if (curObj.getPkValue() != null && !Long.valueOf("0").equals(curObj.getPkValue())) {
            return (Long) curObj.getPkValue();
        }
        curObj.set("id", DBServiceHelper.genGlobalLongId());
        return (Long) curObj.get("id");
    }
}
