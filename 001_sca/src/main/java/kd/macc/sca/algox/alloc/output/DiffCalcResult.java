/*
 * Adds to CalcResult's success flag and error map a generic collection of returned items, which
 * stays null until set.
 */
package kd.macc.sca.algox.alloc.output;

import java.io.Serializable;
import java.util.Collection;

public class DiffCalcResult<E> extends CalcResult implements Serializable {

	private static final long serialVersionUID = 6L;
	private Collection<E> returnData;

    public Collection<E> getReturnData() {
        return returnData;
    }
    public void setReturnData(Collection<E> returnData) {
        this.returnData = returnData;
    }

}
