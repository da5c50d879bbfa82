/*
 * Pairs two DynamicObject records, an element and a sub-element, through plain getters and
 * setters; both stay null until set.
 */
package kd.macc.sca.algox.alloc.output;

import kd.bos.dataentity.entity.DynamicObject;

public class MfgAllocElement {
	private DynamicObject element;
	private DynamicObject subElement;
	
	public DynamicObject getElement() {
		return element;
	}
	public void setElement(DynamicObject element) {
		this.element = element;
	}
	public DynamicObject getSubElement() {
		return subElement;
	}
	public void setSubElement(DynamicObject subElement) {
		this.subElement = subElement;
	}
}
