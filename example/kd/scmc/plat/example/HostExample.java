/*
 * Sets up a host for the price-quote and change-bill plug-ins and then drives them. Static fields
 * and the static block run in textual order when the class loads. In that order they build and
 * register the entity types, save the base data, give each organisation its isautoquote parameter
 * and its sales and purchase price models, and save one change model. The record, addRow, save,
 * purOrder, convert and operate helpers let main and the tests build bills and fire plug-in events
 * the way a user or a push-down would. printBills and printView write out what the plug-ins left
 * on bills and views, and the tests import these members statically, so touching any of them runs
 * the whole setup first.
 */
package kd.scmc.plat.example;

import java.math.BigDecimal;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.scmc.plat.business.helper.changemodel.XBillDoHelper;
import kd.scmc.plat.formplugin.botp.SCMCBillQuoteConvertPlugin;
import kd.scmc.plat.formplugin.changemodel.SrcBillChangeListPlugin;
import kd.scmc.plat.formplugin.changemodel.SrcBillChangePlugin;
import kd.scmc.plat.formplugin.pricemodel.autoQuote.SCMCBillConvertQuotePlugin;

/**
 * Does the host's part: registers the entity types, saves what a user would enter, runs every job
 * and prints what came back.
 */
public class HostExample {

    /**
     * Base data types referenced by the bills' basedata properties. They must stay above the bill
     * types, because static fields initialise in textual order and a type read through a method
     * before its own line has run is still null.
     */
    public static final EntityType ORG = new EntityType("bos_org");
    public static final EntityType CUSTOMER = new EntityType("bd_customer");
    public static final EntityType SUPPLIER = new EntityType("bd_supplier");
    public static final EntityType MATERIAL = new EntityType("bd_material");
    public static final EntityType CURRENCY = new EntityType("bd_currency");
    public static final EntityType BILLTYPE = new EntityType("bos_billtype");
    public static final EntityType PRICE_ENTRY = new EntityType("plat_pricemodel_entry");
    /**
     * A price model keeps its price rows in the entry entryentity; QuoteServiceImpl.quoteRow walks
     * these rows and reads key and result values from them by the last segment of each field path.
     */
    public static final EntityType PRICE_MODEL = new EntityType("plat_pricemodel").addProperty(new EntryProp("entryentity", PRICE_ENTRY));
    public static final EntityType CHANGE_MODEL = new EntityType("plat_changemodel");

    /**
     * Sales rows carry no price, so the sales model's results stay on the header. SAL_ENTRY must
     * be initialised before salOrderType runs for the two sales bill types below.
     */
    public static final EntityType SAL_ENTRY = new EntityType("sm_salorder_entry")
            .addProperty(new FieldProp("seq")).addProperty(new BasedataProp("material", MATERIAL)).addProperty(new FieldProp("qty"));
    /**
     * Both sales types are built by salOrderType with the same property names, which lets
     * ChangeModelHelper.copyValues copy a sm_salorder bill into a sm_xsalorder change bill name by
     * name.
     */
    public static final BillEntityType SAL_ORDER = salOrderType("sm_salorder");
    public static final BillEntityType XSAL_ORDER = salOrderType("sm_xsalorder");
    /**
     * Purchase rows carry price and taxprice, the targets of the purchase model's billentry.price
     * and billentry.taxprice results.
     */
    public static final EntityType PUR_ENTRY = new EntityType("pm_purorder_entry")
            .addProperty(new FieldProp("seq")).addProperty(new BasedataProp("material", MATERIAL))
            .addProperty(new FieldProp("price")).addProperty(new FieldProp("taxprice"));
    public static final BillEntityType PUR_ORDER = register(new BillEntityType("pm_purorder", "pm", "org", "billtype"),
            new BasedataProp("org", ORG), new BasedataProp("billtype", BILLTYPE), new BasedataProp("supplier", SUPPLIER),
            new EntryProp("billentry", PUR_ENTRY));

    /**
     * Saved before the static block, which reads their primary keys; the price models and bills
     * then point at these stored records.
     */
    public static final DynamicObject ORG_ON = save(record(ORG, "number", "org-on"));
    public static final DynamicObject ORG_OFF = save(record(ORG, "number", "org-off"));
    public static final DynamicObject CUSTOMER_1 = save(record(CUSTOMER, "number", "C001"));
    public static final DynamicObject SUPPLIER_1 = save(record(SUPPLIER, "number", "S001"));
    public static final DynamicObject MATERIAL_1 = save(record(MATERIAL, "number", "M001"));
    public static final DynamicObject MATERIAL_2 = save(record(MATERIAL, "number", "M002"));
    public static final DynamicObject MATERIAL_3 = save(record(MATERIAL, "number", "M003"));
    public static final DynamicObject CNY = save(record(CURRENCY, "number", "CNY"));
    /**
     * The layout bill type carries a layoutsolution value that the static block maps to
     * sm_xsalorder_std. The tests expect bizchange to open that form for bills of this type, and
     * plain sm_xsalorder for BILLTYPE_PLAIN.
     */
    public static final DynamicObject BILLTYPE_LAYOUT = save(record(BILLTYPE, "number", "xsal-std", "layoutsolution", "4Q8X2LAYOUT"));
    public static final DynamicObject BILLTYPE_PLAIN = save(record(BILLTYPE, "number", "xsal-plain"));

    static {
        // Links the layout solution value of BILLTYPE_LAYOUT to the number sm_xsalorder_std.
        MetadataDao.saveNumber("4Q8X2LAYOUT", "sm_xsalorder_std");
        // isautoquote is true for ORG_ON and false for ORG_OFF in both the sm and pm apps, which
        // PriceParameterHelper reads separately; the tests expect ORG_OFF bills to stay unquoted.
        for (String appId : new String[]{"sm", "pm"}) {
            SystemParamServiceHelper.saveAppParameter(appId, (Long) ORG_ON.getPkValue(), "isautoquote", Boolean.TRUE);
            SystemParamServiceHelper.saveAppParameter(appId, (Long) ORG_OFF.getPkValue(), "isautoquote", Boolean.FALSE);
        }
        // Both organisations get the same models, so an ORG_OFF bill differs from an ORG_ON bill
        // only in the parameter above.
        for (DynamicObject org : new DynamicObject[]{ORG_ON, ORG_OFF}) {
            // The key customer and the results price and currency have no dot, so
            // FetchPriceHelper.buildMap4Entry builds one header row per bill. A match on
            // CUSTOMER_1 yields price 100.00 and the currency CNY.
            DynamicObject salModel = record(PRICE_MODEL, "org", org, "billentity", "sm_salorder",
                    "keyfields", "customer", "resultfields", "price,currency");
            addRow(salModel, "entryentity", PRICE_ENTRY, "customer", CUSTOMER_1, "price", new BigDecimal("100.00"), "currency", CNY);
            // The key billentry.material and the results under billentry make quotes per row of
            // the billentry entry, matched on the bill's supplier and the row's material.
            DynamicObject purModel = record(PRICE_MODEL, "org", org, "billentity", "pm_purorder",
                    "keyfields", "supplier,billentry.material", "resultfields", "billentry.price,billentry.taxprice");
            addRow(purModel, "entryentity", PRICE_ENTRY, "supplier", SUPPLIER_1, "material", MATERIAL_1,
                    "price", new BigDecimal("10.00"), "taxprice", new BigDecimal("11.30"));
            addRow(purModel, "entryentity", PRICE_ENTRY, "supplier", SUPPLIER_1, "material", MATERIAL_2,
                    "price", new BigDecimal("20.00"), "taxprice", new BigDecimal("22.60"));
            // Only the M003 price row sets iscover, which quoteRow passes on as <rowKey>$$iscover
            // with value B.
            addRow(purModel, "entryentity", PRICE_ENTRY, "supplier", SUPPLIER_1, "material", MATERIAL_3,
                    "price", new BigDecimal("30.00"), "taxprice", new BigDecimal("33.90"), "iscover", "B");
            // Both models of one organisation are saved in one call.
            SaveServiceHelper.save(new DynamicObject[]{salModel, purModel});
        }
        // Only sm_salorder has a change model; bizchange on a pm_purorder bill finds none, and the
        // tests expect a tip instead of a form.
        save(record(CHANGE_MODEL, "srcbillentity", "sm_salorder", "xbillentity", "sm_xsalorder"));
    }

    /**
     * Declares the sales bill layout shared by SAL_ORDER and XSAL_ORDER: header org, billtype,
     * customer, price and currency, plus the billentry entry of SAL_ENTRY rows.
     */
    private static BillEntityType salOrderType(String name) {
        return register(new BillEntityType(name, "sm", "org", "billtype"), new BasedataProp("org", ORG),
                new BasedataProp("billtype", BILLTYPE), new BasedataProp("customer", CUSTOMER), new FieldProp("price"),
                new BasedataProp("currency", CURRENCY), new EntryProp("billentry", SAL_ENTRY));
    }

    /**
     * Adds the properties and then registers the type in EntityMetadataCache, where
     * ChangeModelHelper looks up the change bill type by name.
     */
    private static BillEntityType register(BillEntityType type, FieldProp... properties) {
        for (FieldProp property : properties) {
            type.addProperty(property);
        }
        EntityMetadataCache.register(type);
        return type;
    }

    /**
     * Builds an unsaved record from alternating name and value arguments, e.g. record(ORG,
     * "number", "org-on") sets number to org-on. An odd count throws
     * ArrayIndexOutOfBoundsException when reading the missing value, and a non-String name throws
     * ClassCastException.
     */
    public static DynamicObject record(EntityType type, Object... namesAndValues) {
        DynamicObject data = new DynamicObject(type);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            data.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return data;
    }

    /**
     * Appends a row of rowType to the entry and numbers it one past the current row count, so rows
     * get seq 1, 2, 3 in the order they are added. This seq overrides any seq given in
     * namesAndValues, and FetchPriceHelper builds row keys from it. The method returns the bill,
     * not the row, so calls can be nested inside save.
     */
    public static DynamicObject addRow(DynamicObject bill, String entry, EntityType rowType, Object... namesAndValues) {
        DynamicObject row = record(rowType, namesAndValues);
        row.set("seq", bill.getDynamicObjectCollection(entry).size() + 1);
        bill.getDynamicObjectCollection(entry).add(row);
        return bill;
    }

    /**
     * Saves one record and returns the first, only element of what SaveServiceHelper.save gives
     * back.
     */
    public static DynamicObject save(DynamicObject data) {
        return SaveServiceHelper.save(new DynamicObject[]{data})[0];
    }

    /** A purchase order of supplier S001 with rows M001, M002, M003 at these prices and tax prices. */
    public static DynamicObject purOrder(DynamicObject org, String... pricesAndTaxPrices) {
        // Each price and tax price pair becomes one row, taking materials in order:
        // purOrder(ORG_ON, "0", "0", "7", "0") gives M001 at 0/0 and M002 at 7/0. More than three
        // pairs runs past the materials array, and the bill is returned unsaved.
        DynamicObject bill = record(PUR_ORDER, "org", org, "billtype", BILLTYPE_PLAIN, "supplier", SUPPLIER_1);
        DynamicObject[] materials = {MATERIAL_1, MATERIAL_2, MATERIAL_3};
        for (int i = 0; i < pricesAndTaxPrices.length; i += 2) {
            addRow(bill, "billentry", PUR_ENTRY, "material", materials[i / 2],
                    "price", new BigDecimal(pricesAndTaxPrices[i]), "taxprice", new BigDecimal(pricesAndTaxPrices[i + 1]));
        }
        return bill;
    }

    /** The host pushes bills down into target bills of this type, firing the plug-in's afterConvert. */
    public static void convert(AbstractConvertPlugIn plugin, BillEntityType targetType, DynamicObject... bills) {
        // The target type is set before afterConvert so the plug-in sees which bill entity it
        // converts into.
        plugin.setTgtMainType(targetType);
        ExtendedDataEntitySet targets = new ExtendedDataEntitySet();
        for (DynamicObject bill : bills) {
            // The passed bills themselves become the targets, so whatever afterConvert writes is
            // read back from the same objects afterwards.
            targets.add(targetType.getName(), bill);
        }
        plugin.afterConvert(new AfterConvertEventArgs(targets));
    }

    /** A user runs the operation and answers Yes to its confirmation, if one opens. */
    public static <V extends FormView> V operate(V view, String operateKey) {
        // answerConfirm is called at most once. The view still lists its confirmation messages
        // afterwards, which printView and the tests read.
        view.invokeOperation(operateKey, OperateOption.create());
        if (!view.getConfirms().isEmpty()) {
            view.answerConfirm(MessageBoxResult.Yes);
        }
        return view;
    }

    public static void main(String[] args) {
        System.out.println("== 1. push-down auto quote through SCMCBillQuoteConvertPlugin");
        // Both sales orders start at price zero and differ only in organisation; only ORG_ON has
        // isautoquote set.
        DynamicObject salOn = record(SAL_ORDER, "org", ORG_ON, "customer", CUSTOMER_1, "price", BigDecimal.ZERO);
        DynamicObject salOff = record(SAL_ORDER, "org", ORG_OFF, "customer", CUSTOMER_1, "price", BigDecimal.ZERO);
        convert(new SCMCBillQuoteConvertPlugin(), SAL_ORDER, salOn, salOff);
        // Rows M002 and M003 already have price 7. The plug-in test expects this plug-in to keep
        // both, though the model's M003 row has iscover.
        DynamicObject purOld = purOrder(ORG_ON, "0", "0", "7", "0", "7", "0");
        convert(new SCMCBillQuoteConvertPlugin(), PUR_ORDER, purOld);
        printBills(salOn, salOff, purOld);

        System.out.println("== 2. push-down auto quote through SCMCBillConvertQuotePlugin");
        // The same inputs go through the second plug-in, plus an ORG_OFF purchase order with one
        // unpriced row.
        DynamicObject purNew = purOrder(ORG_ON, "0", "0", "7", "0", "7", "0");
        DynamicObject purOff = purOrder(ORG_OFF, "0", "0");
        convert(new SCMCBillConvertQuotePlugin(), PUR_ORDER, purNew, purOff);
        DynamicObject salNew = record(SAL_ORDER, "org", ORG_ON, "customer", CUSTOMER_1, "price", BigDecimal.ZERO);
        convert(new SCMCBillConvertQuotePlugin(), SAL_ORDER, salNew);
        printBills(purNew, purOff, salNew);

        // Saved bills for the change sections: salBill has the layout bill type and one row,
        // salPlain the plain bill type, and purBill is a purchase order, an entity with no change
        // model.
        DynamicObject salBill = save(addRow(record(SAL_ORDER, "org", ORG_ON, "billtype", BILLTYPE_LAYOUT,
                "customer", CUSTOMER_1, "price", new BigDecimal("100.00"), "currency", CNY),
                "billentry", SAL_ENTRY, "material", MATERIAL_1, "qty", new BigDecimal("3")));
        DynamicObject salPlain = save(record(SAL_ORDER, "org", ORG_ON, "billtype", BILLTYPE_PLAIN, "customer", CUSTOMER_1));
        DynamicObject purBill = save(purOrder(ORG_ON, "10", "11.30"));
        System.out.println("== 3. bizchange on a bill form");
        printView(operate(new FormView(new SrcBillChangePlugin(), salBill), "bizchange"));
        System.out.println("-- the same on a bill whose bill type has no layout, and on a bill entity without a change model");
        printView(operate(new FormView(new SrcBillChangePlugin(), salPlain), "bizchange"));
        printView(operate(new FormView(new SrcBillChangePlugin(), purBill), "bizchange"));
        System.out.println("== 4. bizchangelog on a bill form");
        printView(operate(new FormView(new SrcBillChangePlugin(), salBill), "bizchangelog"));
        System.out.println("== 5. bizchange on a bill list, one bill selected, then two");
        // A list view takes the selected primary keys; one selection is expected to open a change
        // bill, two to end with a tip.
        printView(operate(new ListView(new SrcBillChangeListPlugin(), SAL_ORDER, salBill.getPkValue()), "bizchange"));
        printView(operate(new ListView(new SrcBillChangeListPlugin(), SAL_ORDER, salBill.getPkValue(), salPlain.getPkValue()), "bizchange"));
        System.out.println("== 6. bizchangelog on a bill list, two bills selected");
        printView(operate(new ListView(new SrcBillChangeListPlugin(), SAL_ORDER, salBill.getPkValue(), salPlain.getPkValue()), "bizchangelog"));
    }

    /**
     * Prints each bill's entity, key and organisation number, then the header price and currency
     * for sales orders, then the price and tax price of each billentry row. Every bill passed in
     * must have an org set.
     */
    private static void printBills(DynamicObject... bills) {
        for (DynamicObject bill : bills) {
            StringBuilder line = new StringBuilder(bill.getDataEntityType().getName()).append(' ').append(bill.getPkValue())
                    .append(" of ").append(((DynamicObject) bill.get("org")).getString("number"));
            if (bill.getDataEntityType() == SAL_ORDER) {
                line.append(": price ").append(bill.get("price")).append(", currency ").append(show(bill.get("currency")));
            }
            for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
                line.append("\n  row ").append(row.getInt("seq")).append(' ').append(show(row.get("material")))
                        .append(": price ").append(row.get("price")).append(", taxprice ").append(row.get("taxprice"));
            }
            System.out.println(line);
        }
    }

    /**
     * For every opened bill form, reads back the change bill kept in XBillDoHelper under the
     * form's cacheXPageId and srcBillEntiy parameters. It expects such a bill to be kept for each
     * of these forms.
     */
    private static void printView(FormView view) {
        view.getConfirms().forEach(message -> System.out.println("confirm (answered Yes): " + message));
        view.getTips().forEach(message -> System.out.println("tip: " + message));
        for (FormShowParameter form : view.getShownForms()) {
            System.out.println("form opened: " + form);
            if (form instanceof BillShowParameter) {
                DynamicObject xBill = XBillDoHelper.getXBillDo((String) form.getCustomParam("cacheXPageId"), (String) form.getCustomParam("srcBillEntiy"));
                System.out.println("  change bill kept: " + xBill.getDataEntityType().getName() + ", id " + xBill.getPkValue()
                        + ", customer " + show(xBill.get("customer")) + ", price " + xBill.get("price")
                        + ", rows " + xBill.getDynamicObjectCollection("billentry").size());
            }
        }
    }

    /**
     * Non-reference values print through String.valueOf, so null prints as null. A reference
     * prints its entity name and key, followed by the stored number when loadSingle finds the
     * record.
     */
    private static String show(Object value) {
        if (!(value instanceof DynamicObject)) {
            return String.valueOf(value);
        }
        DynamicObject ref = (DynamicObject) value;
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(ref.getPkValue(), ref.getDataEntityType().getName());
        return ref.getDataEntityType().getName() + " " + ref.getPkValue() + (saved == null ? "" : " " + saved.getString("number"));
    }
}
