/*
 * Callback contract that receives LCDControlData through its single DataHandler method.
 */
package zallatia.pos;

import pos.LCDControlData;

public interface TranDataHandler {
	public void DataHandler(LCDControlData ld);
}
