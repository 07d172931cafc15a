// Stand-in for the host platform: options of a save or operation call (only the defaults).
package kd.bos.dataentity;

public class OperateOption {

    public static OperateOption create() {
        return new OperateOption();
    }
}
