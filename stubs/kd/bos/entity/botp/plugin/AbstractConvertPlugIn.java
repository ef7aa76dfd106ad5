// Stand-in for the host platform (kd.bos): a conversion plug-in; the host sets the target type and fires afterConvert.
package kd.bos.entity.botp.plugin;

import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;

public abstract class AbstractConvertPlugIn {

    private BillEntityType tgtMainType;

    public BillEntityType getTgtMainType() {
        return tgtMainType;
    }

    public void setTgtMainType(BillEntityType tgtMainType) {
        this.tgtMainType = tgtMainType;
    }

    public void afterConvert(AfterConvertEventArgs e) {
    }
}
