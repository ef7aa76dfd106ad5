// Stand-in for the host platform (kd.bos): a bill's type with its app, main organisation field and bill type field.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

    private final String appId;
    private final String mainOrg;
    private final String billType;

    public BillEntityType(String name, String appId, String mainOrg, String billType) {
        super(name);
        this.appId = appId;
        this.mainOrg = mainOrg;
        this.billType = billType;
    }

    public String getAppId() {
        return appId;
    }

    public String getMainOrg() {
        return mainOrg;
    }

    public String getBillType() {
        return billType;
    }
}
