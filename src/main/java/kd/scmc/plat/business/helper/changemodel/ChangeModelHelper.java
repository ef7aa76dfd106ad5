/*
 * Builds an unsaved change bill from a saved source bill, using the change model registered for
 * the source entity. generateXBill looks up the model and the source bill, then creates an empty
 * record of the model's xbillentity type from the metadata cache. copyValues fills it property by
 * property and recurses into entry rows, so each row becomes a new object.
 */
package kd.scmc.plat.business.helper.changemodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ChangeModelHelper {

    /**
     * Builds a new change bill of the source bill's change model, holding a copy of the source's
     * values and entry rows; null without a change model or source bill.
     */
    public static DynamicObject generateXBill(String srcBillEntity, Long srcBillId) {
        QFilter[] filter = {new QFilter("srcbillentity", "=", srcBillEntity)};
        DynamicObject[] models = BusinessDataServiceHelper.load("plat_changemodel", "srcbillentity,xbillentity", filter);
        DynamicObject srcBill = BusinessDataServiceHelper.loadSingle(srcBillId, srcBillEntity);
        // A missing change model and a source id that loads nothing both give null; the form test
        // expects a tip for pm_purorder, which has no model.
        if (models.length == 0 || srcBill == null) {
            return null;
        }
        // If several models match, only the first is used.
        DynamicObject xBill = new DynamicObject(EntityMetadataCache.getDataEntityType(models[0].getString("xbillentity")));
        copyValues(srcBill, xBill);
        return xBill;
    }

    private static void copyValues(DynamicObject source, DynamicObject target) {
        // Values are set on the target by the source's property names, so the change bill type
        // must declare the same names, as the two sales bill types do. A new entry row keeps the
        // source row's type.
        for (IDataEntityProperty property : source.getDataEntityType().getProperties()) {
            String name = property.getName();
            Object value = source.get(name);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection targetRows = target.getDynamicObjectCollection(name);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    DynamicObject targetRow = new DynamicObject(row.getDataEntityType());
                    copyValues(row, targetRow);
                    targetRows.add(targetRow);
                }
            } else if (!"id".equals(name)) {
                target.set(name, value);
            }
        }
    }
}
